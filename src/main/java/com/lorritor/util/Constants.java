/*
 * Holds mutable server settings that the SDK reads when it makes requests; getRequestUrl joins
 * BASE_URL and an endpoint path.
 */
package com.lorritor.util;

/**
 * Server addresses. Public settings: a calling app (or a test) points them at its own servers
 * before starting a flow.
 */
public class Constants {

    /**
     * 身份认证服务地址，以 "/" 结尾
     */
    public static String BASE_URL = "https://api.identity.example/";

    /**
     * 设备指纹服务地址前缀
     */
    public static String DFP_URL = "https://dfp.identity.example/front/4.0";

    /**
     * 设备指纹应用 key
     */
    public static String DFP_APP_KEY = "DFP_APP_KEY_PLACEHOLDER";

    /**
     * 服务地址加上接口路径，如 "upload"、"idcard_verify"
     */
    public static String getRequestUrl(String path) {
        // Adds a slash only when BASE_URL lacks one: "base" and "upload" give "base/upload", and
        // "base/" with "upload" gives the same.
        return BASE_URL.endsWith("/") ? BASE_URL + path : BASE_URL + "/" + path;
    }
}
