/*
 * Single-side ID request with photo, card side and order fields, under the BaseBean header.
 */
package com.lorritor.module;

public class IDSingleBean extends BaseBean {

    public String photo_get;
    public String photo_card;
    public String side_card;
    public String oid_authorder;
}
