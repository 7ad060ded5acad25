/*
 * Identity-verification request whose body carries id number, name, extension info and
 * verify_type. NEED and NO_NEED hold "1" and "0", the same strings that
 * VerifyComponent.needGridPhoto stores.
 */
package com.lorritor.module;

/**
 * <h3>仅身份认证</h3>
 * <p>
 */

public class IDVerifyBean extends BaseBean {
    public final String NEED = "1";
    public final String NO_NEED = "0";
    public RequestBody body = new RequestBody();

    public static class RequestBody {
        public String id_number;
        public String id_name;
        public String extension_info;
        public String verify_type;
    }
}
