/*
 * Verification response that adds verify_status and grid_photo to BaseResponse's status fields.
 */
package com.lorritor.module;

/**
 * <h3>仅身份认证返回</h3>
 * <p>
 */

public class IDVerifyResponse extends BaseResponse {
    public String verify_status;
    public String grid_photo;
}
