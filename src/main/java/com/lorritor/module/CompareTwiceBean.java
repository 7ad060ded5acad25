/*
 * Request model for a second liveness comparison; its body carries only the session id.
 */
package com.lorritor.module;

/**
 * <h3>活体二次比对实体类</h3>
 */
public class CompareTwiceBean extends BaseBean {
    public RequestBody body = new RequestBody();

    public static class RequestBody {
        public String session_id;
    }
}
