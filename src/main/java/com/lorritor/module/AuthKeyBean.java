/*
 * Request holding only oid_partner. It does not extend BaseBean, so it has no header.
 */
package com.lorritor.module;

/**
 * <h3>获取商户密钥</h3>
 * <p>
 */

public class AuthKeyBean {
    public String oid_partner;

}
