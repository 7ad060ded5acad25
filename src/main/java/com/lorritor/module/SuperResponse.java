/*
 * Combined result that extends IDResponse's ID fields with be_idcard and result_auth.
 */
package com.lorritor.module;

/**
 * 合并参数实体类
 */

public class SuperResponse extends IDResponse {
    public String be_idcard;
    public String result_auth;
}
