/*
 * Simple identity request with name, number and notify URL, plus the BaseBean header.
 */
package com.lorritor.module;

/**
 * <h3>简单信息认证实体</h3>
 * <p>
 */

public class SimpleIDBean extends BaseBean {
    public String id_name;
    public String id_no;
    public String url_notify;
}
