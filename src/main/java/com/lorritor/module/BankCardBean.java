/*
 * Bank card OCR request with token, card photo and order info, sent under the BaseBean header.
 */
package com.lorritor.module;

/**
 * <h3>OCR银行卡实体类</h3>
 * <p>
 */

public class BankCardBean extends BaseBean {
    public String token;
    public String photo_bankcard;
    public String info_order;

}
