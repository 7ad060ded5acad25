/*
 * Flat request made entirely of string fields. It holds name and number, active and living photos
 * with their timers, grid and operation flags, bank card, user photo, order and mobile data, an
 * authorized order id and photo, second_living and token.
 */
package com.lorritor.module;

public class SuperSingleLiveBean extends BaseBean {

    public String id_name;
    public String id_no;
    public String photo_active;
    public String flag_grid;
    public String url_notify;
    public String timer_living;
    public String photo_living;
    public String timer_active;
    public String flag_oper;
    public String bankcard_no;
    public String photo_user;
    public String info_ext;
    public String info_order;
    public String mobile_auth;

    public String authorized_partner_order_id;
    public String authorized_photo_living;
    public String second_living;
    public String token;
}
