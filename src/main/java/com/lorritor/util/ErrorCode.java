/*
 * Holds only string constants: a "true"/"false" result flag, the success code and six-digit error
 * codes, nearly all in the 900xxx range. Nothing here computes, maps or checks them; callers
 * compare and pass them as plain strings.
 */
package com.lorritor.util;

/**
 * 返回回调和上传后台的错误码
 */

public final class ErrorCode {

    /**
     * 成功标识位
     */

    public static final String SUCCESS = "true";

    /**
     * Counterpart of SUCCESS for the same flag; both are plain strings, not booleans.
     */
    public static final String FALSE = "false";

    /**
     * 成功码
     */
    public static final String SUCCESS_CODE = "000000";

    /**
     * 用户取消
     */
    public static final String ERROR_USER_CANCEL = "900001";
    /**
     * 连接超时
     */
    public static final String ERROR_CONNECT_TIMEOUT = "900002";
    /**
     * 订单号为空
     */
    public static final String ERROR_ORDER_NULL = "900003";
    /**
     * 姓名非法
     */
    public static final String ERROR_NAME_ILLEGAL = "900004";
    /**
     * 身份证非法
     */
    public static final String ERROR_ID_ILLEGAL = "900005";
    /**
     * 参数非法
     */
    public static final String ERROR_PARAM_INVALID = "900006";
    /**
     * 系统异常
     */
    public static final String ERROR_SYSTEM_EXCEPTION = "900007";

    /**
     * 授权失败
     */
    public static final String ERROR_AUTHORITY_FAILD = "900011";

    /**
     * 超过活体最大时长
     */
    public static final String ERROR_LIVE_TIME_OUT = "900012";

    /**
     * Sits among the liveness codes but carries no description here.
     */
    public static final String ERROR_LIVE_FACE_OUT = "900013";

    /**
     * 超过可活体检测总次数
     */
    public static final String ERROR_LIVE_OVER_TIMES = "900014";

    /**
     * 接口未成功调用
     */
    public static final String ERROR_PACKAGE_SESSION_NULL = "900015";

    /**
     * 没有网格照
     */
    public static final String NO_GRID_PHOTO = "500014";

    /**
     * 超时
     */

    public static final String ERROR_OCR_TOME_OUT = "900017";
}
