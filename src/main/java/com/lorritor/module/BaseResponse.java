/*
 * Models a server reply as a success flag, an error code and a message, plus jsonString, the
 * flattened JSON that toJson and toString return. The JSON constructor reads the status from the
 * result object and merges it into the data object. The other constructors build a failure reply,
 * or a reply with a given status, directly, and ResponseError lists the local codes and messages
 * they use. Any exception while parsing falls back to the SYSTEM_EXCEPTION values, so the JSON
 * constructor does not throw.
 */
package com.lorritor.module;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseResponse implements Serializable {
    /**
     * Carries the same code and message as ResponseError.SYSTEM_EXCEPTION and serves as jsonString
     * in the parse fallback.
     */
    public static final String SYSTEM_EXCEPTION = "{\"errorcode\":\"900007\",\"message\":\"接口异常，请联系客服\",\"success\":\"false\"}";
    public static final String ERROR_SOCKET_TIMEOUT_EXCEPTION = "读取响应超时";


    public String errorcode;
    private String message;
    public String success;
    /**
     * Set by every constructor except the no-argument one, so toJson returns null on a bean built
     * that way.
     */
    private String jsonString;

    public enum ResponseError {
        USER_CANCEL("900001", "用户取消操作"),
        CONNECT_TIMEOUT("900002", "网络异常，连接服务器失败"),
        ORDER_NULL("900003", "订单号为空，需要先进行OCR"),
        NAME_ILLEGAL("900004", "您提供的姓名不符合规范，请重新传入"),
        ID_ILLEGAL("900005", "您提供的身份证不符合规范，请重新传入"),
        /**
         * This is the only template here with a %s, which createResponse fills in. For the other
         * constants, String.format ignores the extra argument.
         */
        PARAM_INVALID("900006", "商户请求参数校验错误[%s]"),
        SYSTEM_EXCEPTION("900007", "接口异常，请联系客服"),
        AUTHORITY_FAILD("900011", "获取相机权限失败"),
        LIVE_TIME_OUT("900012", "人脸检测超时，请重新操作"),
        LIVE_FACE_OUT("900013", "检测不到人脸，请重新操作"),
        LIVE_OVER_TIMES("900014", "人脸检测频繁失败，请重新操作"),
        NO_GRID_PHOTO("500014", "姓名和身份证号码一致，但查询不到头像照片"),
        OCR_TIME_OUT("900017", "重试次数超限,请确认后再试");

        String code;
        String message;

        ResponseError(String code, String message) {
            this.code = code;
            this.message = message;
        }


    }

    public BaseResponse() {
    }

    /**
     * A missing result object throws and leads to the fallback, and a missing success key reads as
     * "false". For example, {"result":{"success":"true","message":"ok"},"data":{"x":1}} yields
     * {"x":1,"success":"true","message":"ok"}. errorcode is omitted because org.json's put with a
     * null value removes the key.
     */
    public BaseResponse(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            JSONObject result = jsonObject.getJSONObject("result");
            success = result.optString("success", "false");
            message = result.optString("message", "");
            errorcode = result.optString("errorcode", null);
            // The raw JSON is logged for any reply whose success is not exactly "true".
            if (!"true".equals(success)) {
                Log.e("BaseResponse", "BaseResponse: " + json);
            }
            JSONObject data;
            if (jsonObject.has("data")) {
                data = jsonObject.getJSONObject("data");
            } else
                data = new JSONObject();

            // These status keys overwrite any keys of the same name inside data.
            data.put("success", success);
            data.put("message", message);
            data.put("errorcode", errorcode);
            jsonString = data.toString();
        } catch (Exception e) {
            jsonString = SYSTEM_EXCEPTION;
            success = "false";
            errorcode = ResponseError.SYSTEM_EXCEPTION.code;
            message = ResponseError.SYSTEM_EXCEPTION.message;
        }
    }

    /**
     * success is forced to "false", since every ResponseError describes a failure.
     */
    public BaseResponse(ResponseError response) {
        success = "false";
        this.errorcode = response.code;
        this.message = response.message;
        try {
            jsonString = new JSONObject()
                    .put("errorcode", errorcode)
                    .put("message", message)
                    .put("success", "false")
                    .toString();
        } catch (JSONException e) {
            e.printStackTrace();
            jsonString = "";
        }
    }

    /**
     * For example, PARAM_INVALID with extra "id_name" gives code 900006 and a message with id_name
     * inside its brackets.
     */
    public static BaseResponse createResponse(BaseResponse.ResponseError responseError,
                                              String extra) {
        // format into a new message so the shared enum template stays intact
        return new BaseResponse(responseError.code, String.format(responseError.message, extra));
    }

    public BaseResponse(String errcode, String errmsg) {
        success = "false";
        this.errorcode = errcode;
        this.message = errmsg;
        try {
            jsonString = new JSONObject()
                    .put("errorcode", errcode)
                    .put("message", errmsg)
                    .put("success", "false")
                    .toString();
        } catch (JSONException e) {
            e.printStackTrace();
            jsonString = "";
        }
    }

    /**
     * The only constructor that takes success from the caller. isSuccess is true only if that
     * value is exactly "true".
     */
    public BaseResponse(String ret_code, String ret_msg, String
            success) {
        this.success = success;
        this.errorcode = ret_code;
        this.message = ret_msg;
        try {
            jsonString = new JSONObject()
                    .put("errorcode", ret_code)
                    .put("message", ret_msg)
                    .put("success", success)
                    .toString();
        } catch (JSONException e) {
            e.printStackTrace();
            jsonString = "";
        }
    }

    /**
     * The comparison is case-sensitive and null-safe: "TRUE" or null gives false.
     */
    public boolean isSuccess() {
        return "true".equals(success);
    }

    public String toJson() {
        return jsonString;
    }

    public String getRet_msg() {
        return message;
    }

    public String getRet_code() {
        return errorcode;
    }

    @Override
    public String toString() {
        return toJson();
    }


    /**
     * No constructor here assigns this field.
     */
    public String session_id;
}
