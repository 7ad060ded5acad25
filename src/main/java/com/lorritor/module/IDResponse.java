/*
 * ID result fields: partner order id, holder name, number, birthday, gender, address, nation, age,
 * validity data and three card photos. They are added to BaseResponse's status fields, and
 * SuperResponse extends this class.
 */
package com.lorritor.module;

/**
 * <h3>人脸认证返回实体类</h3>
 * <p>
 */

public class IDResponse extends BaseResponse {
    public String partner_order_id;
    public String id_name;
    public String id_number;
    public String birthday;
    public String gender;
    public String address;
    public String nation;
    public String age;
    public String validity_period;
    public String issuing_authority;
    public String validity_period_expired;
    public String idcard_portrait_photo;
    public String idcard_front_photo;
    public String idcard_back_photo;
}
