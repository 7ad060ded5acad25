/*
 * Holds oid_authorder, result_auth and be_idcard. It extends BaseBean, so each new instance also
 * copies the AuthBuilder header values.
 */
package com.lorritor.module;

/**
 * <h3>实体类</h3>
 * <p>
 */

public class VideoFaceAuthResponse extends BaseBean {
    public String oid_authorder;
    public String result_auth;
    public String be_idcard;
}
