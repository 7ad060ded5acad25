/*
 * OCR confirmation request carrying id_name and id_number in body, next to the BaseBean header.
 */
package com.lorritor.module;

/**
 * <h3>OCR证件信息确认接口实体类</h3>
 * <p>
 */

public class ConfirmBean extends BaseBean {
    public RequestBody body = new RequestBody();

    public static class RequestBody {
        public String id_name;
        public String id_number;

    }
}
