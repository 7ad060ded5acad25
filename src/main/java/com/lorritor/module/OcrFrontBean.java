/*
 * ID OCR upload request. body holds the portrait and front photos, an int sdk_fail_times
 * defaulting to 0, sdk_expend_time, the hide_sensitive keys and extension info.
 */
package com.lorritor.module;

/**
 * <h3>OCR-上传正反面，识别接口实体类</h3>
 * <p>
 */

public class OcrFrontBean extends BaseBean {
    public RequestBody body = new RequestBody();

    public static class RequestBody {
        public String idcard_portrait_photo;
        public String idcard_front_photo;
        public int sdk_fail_times;
        public String sdk_expend_time;
        public String hide_sensitive;
        public String extension_info;
    }
}
