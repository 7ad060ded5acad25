/*
 * Maps a transaction code to its product code by scanning the constants in order. Several
 * transaction codes may share one product code; both OCR codes give P001.
 */
package com.lorritor.request;

/**
 * 交易码对应的产品编号，随设备指纹上送
 */
public enum ProductCode {
    OCR("1021", "P001"),
    UPDATE_OCR("1022", "P001"),
    VERIFY("2016", "P002"),
    LIVING("2017", "P003"),
    COMPARE("2019", "P004"),
    VIDEO("F2001005", "P005");

    private final String transCode;
    private final String code;

    ProductCode(String transCode, String code) {
        this.transCode = transCode;
        this.code = code;
    }

    /**
     * 未知交易码返回空串
     */
    public static String fromTransCode(String transCode) {
        for (ProductCode product : values()) {
            if (product.transCode.equals(transCode)) {
                return product.code;
            }
        }
        // Also reached when transCode is null, since equals on a constant's code is false for
        // null.
        return "";
    }
}
