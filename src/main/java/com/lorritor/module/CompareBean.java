/*
 * Face comparison request. body holds two ComparePhoto entries, each given by img_file_type,
 * img_file_source and img_file, sent under the BaseBean header.
 */
package com.lorritor.module;

/**
 * <h3>人脸比对实体类</h3>
 * <p>
 */

public class CompareBean extends BaseBean {
    public RequestBody body = new RequestBody();

    public static class RequestBody {
        public ComparePhoto photo1;
        public ComparePhoto photo2;
    }

    public static class ComparePhoto {
        public String img_file_type;
        public String img_file_source;
        public String img_file;
    }
}
