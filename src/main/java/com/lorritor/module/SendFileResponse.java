package com.lorritor.module;

/**
 * <b>文件上传返回</b>
 * <p>
 * <p>
 */

public class SendFileResponse extends BaseResponse {
    /**
     * Adds filename to the inherited result fields.
     */
    public String filename;
}
