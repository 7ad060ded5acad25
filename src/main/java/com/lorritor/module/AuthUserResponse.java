/*
 * Response that adds token, transcode and flag_idcheck to BaseResponse's status fields.
 */
package com.lorritor.module;

/**
 * 返回用户识别标示
 */

public class AuthUserResponse extends BaseResponse {
    public String token;
    public String transcode;
    public String flag_idcheck;
}
