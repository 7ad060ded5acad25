/*
 * Flat ID authentication request with order, card photo, notify and token strings. It also has
 * three int counters, numocr_frontfail, numocr_backfail and numsdk_frontfail, which default to 0.
 * The header is inherited from BaseBean.
 */
package com.lorritor.module;

/**
 * <h3>身份证信息认证单本</h3>
 * <p>
 */
public class IDBean extends BaseBean {
    public String type_order;
    public String info_ext;
    public String mobile_auth;
    public String info_order;
    public String bankcard_no;
    public String oid_authorder;
    public String front_card;
    public String back_card;
    public String photo_get;
    public String url_notify;
    public String token;

    public int numocr_frontfail;
    public int numocr_backfail;
    public int numsdk_frontfail;
}
