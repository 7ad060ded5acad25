/*
 * Response that adds an auth_key field to BaseResponse's status fields.
 */
package com.lorritor.module;

public class AuthKeyResponse extends BaseResponse {
    public String auth_key;
}
