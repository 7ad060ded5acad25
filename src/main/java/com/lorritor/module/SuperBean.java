/*
 * Combined liveness request. body holds the living and action photos, action history, fail count,
 * two expend times and extension info, all as strings, under the BaseBean header.
 */
package com.lorritor.module;

/**
 * 合并参数实体类
 */

public class SuperBean extends BaseBean {
    public RequestBody body = new RequestBody();

    public static class RequestBody {
        public String living_photo;
        public String action_photo;
        public String action_history;
        public String fail_times;
        public String expend_time;
        public String sdk_expend_time;
        public String extension_info;
    }
}
