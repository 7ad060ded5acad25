/*
 * Response that adds a token field to BaseResponse's status fields.
 */
package com.lorritor.module;

public class CheckIDResponse extends BaseResponse {
    public String token;
}
