/*
 * Configuration query request whose body names a config_key plus extension info, sent under the
 * BaseBean header.
 */
package com.lorritor.module;

/**
 * <h3>查询扣费规则和取证规则</h3>
 * <p>
 */

public class QueryConfigBean extends BaseBean {
    public RequestBody body = new RequestBody();

    public static class RequestBody {
        public String config_key;
        public String extension_info;
    }
}
