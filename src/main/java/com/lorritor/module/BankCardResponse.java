/*
 * Bank card OCR response that adds transcode, bank code and name, card number, card type and order
 * info to BaseResponse's status fields.
 */
package com.lorritor.module;

public class BankCardResponse extends BaseResponse {
    public String transcode;
    public String code_bank;
    public String name_bank;
    public String no_bankcard;
    public String type_bankcard;
    public String info_order;

}
