package com.lorritor.module;

/**
 * <h3>查询扣费规则和取证规则</h3>
 * <p>
 */

public class QueryConfigBean extends BaseBean {
    public RequstBody body = new RequstBody();

    public static class RequstBody {
        /**
         * The body exists from construction; both fields stay null until assigned.
         */
        public String config_key;
        public String extension_info;
    }
}
