/*
 * Base class for the request beans. Its constructor copies the sign time, signature, partner order
 * id, session id, notify URL and log id from AuthBuilder's static fields into a new Header.
 * Because the copy happens at construction, a bean must be created after those AuthBuilder values
 * are set; later changes to them are not seen by beans that already exist.
 */
package com.lorritor.module;

import com.lorritor.api.AuthBuilder;

import java.io.Serializable;

public class BaseBean implements Serializable {
    /**
     * 请求消息头
     */
    Header header = new Header();

    public BaseBean() {
        header.sign_time = AuthBuilder.SIGN_TIME;
        header.sign = AuthBuilder.SIGN;
        header.partner_order_id = AuthBuilder.PARTNER_ORDER_NUMBER;
        header.session_id = AuthBuilder.PACKAGE_SESSION_ID;
        header.notify_url = AuthBuilder.URL_NOTIFY;
        header.log_id = AuthBuilder.LOG_ID;
    }

    public static class Header {
        /**
         * 时间戳
         */
        public String sign_time;
        /**
         * 签名
         */
        public String sign;
        /**
         * 商户订单号
         */
        public String partner_order_id;
        /**
         * 信用 SessionID
         */
        public String session_id;
        /**
         * 通知回调地址
         */
        public String notify_url;
        /**
         * 商户日志号
         */
        public String log_id;
    }
}
