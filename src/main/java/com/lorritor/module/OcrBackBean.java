/*
 * Request model for uploading the back of an ID card, with the photo, failure count, time spent
 * and extension info.
 */
package com.lorritor.module;

/**
 * <h3>OCR-上传反面，识别接口实体类</h3>
 */
public class OcrBackBean extends BaseBean {
    public RequestBody body = new RequestBody();

    public static class RequestBody {
        public String idcard_back_photo;
        public int sdk_fail_times;
        public String sdk_expend_time;
        public String extension_info;
    }
}
