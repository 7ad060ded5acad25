/*
 * Request payload for a video upload: a BaseBean whose nested body carries the video, its text,
 * extra info and a live photo; body starts non-null so callers can set its fields directly.
 */
package com.lorritor.module;

public class VideoUploadBean extends BaseBean {
    public RequestBody body = new RequestBody();

    public static class RequestBody {
        public String video;
        public String video_text;
        public String extension_info;
        public String living_photo;
    }
}
