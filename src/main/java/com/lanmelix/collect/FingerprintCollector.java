/*
 * Keeps a device identity (deviceId, accessKey and a locally made uuid) in the FINGERPRINT shared
 * preferences and refreshes it from a server. init loads the stored values, creates the uuid once,
 * reads options from params, then starts a worker thread that turns DeviceFeatures into JSON and
 * posts it through HttpClient with an MD5 signature. All state is static and shared between the
 * caller and that worker. The idle flag turns away overlapping init calls, and initialized keeps
 * the getters returning "" until a success reply has been saved.
 */
package com.lanmelix.collect;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备指纹收集SDK的主API类
 *
 */
public class FingerprintCollector{
     private static boolean debugMode = false;
     /**
      * Set true only after a success reply is saved, and reset by every init.
      */
     private static boolean requestSucceeded = false;
     /**
      * Replaced by the "urlprefix" param; being static, a value from an earlier init stays in
      * force when a later init omits it.
      */
     private static String urlPrefix = "https://api.example/front/4.0";
     private static String appKey = null;
     private static String signatureKey = null;
     /**
      * Holds the server's errorcode, or "9999" when the worker throws; init never clears it, so an
      * old error outlives a later success.
      */
     private static String errorCode = null;
     private static String errorMessage = null;
     private static String serverUrl = null;
     static int timeoutMillis = 5000;

     // 用于保存设备特征的上下文对象
     static DeviceFeatures contextHolder = null;

     static Thread requestThread = null;
     private static String deviceId = null;
     private static String accessKey = null;
     private static String uuid = null;

     // 状态变量
     static AtomicBoolean initialized = new AtomicBoolean(false);
     /**
      * True while no request runs; init clears it before starting the worker, and the worker sets
      * it back on both the success and the failure path.
      */
     static AtomicBoolean idle = new AtomicBoolean(true);

    /**
     * 初始化SDK。必须在调用getDeviceId()和getAccessKey()之前调用
     *
     *
     * 该方法的实际执行是在一个独立的线程中异步执行的，因此返回时并不保证已经完成。
     *
     * @param context 包含该App的Context，必须指定
     * @param params 其他的可选参数
     */
    public  static
    synchronized void init(final Context context, HashMap<String, String> params){
        // 用于保证调用的顺序，如果上一次初始化还没有完成，阻断本次调用
        if (!idle.get()) {
            Logger.info("请勿重复调用，请求中...");
            return;
        }
        // init is synchronized on the class, so two callers cannot both pass the idle check; the
        // worker never takes that lock.
        requestSucceeded = false;

        SharedPreferences prefs = context
                .getSharedPreferences("FINGERPRINT", Context.MODE_PRIVATE);

        // Missing keys read as "", and requestServer sends deviceid and accesskey only when
        // non-empty, so a first run sends just the uuid.
        deviceId = prefs.getString("deviceid", "");
        accessKey = prefs.getString("accesskey", "");
        uuid = prefs.getString("uuid", "");

        // The uuid is made once per app storage and reused by every later init; commit writes it
        // before the request is built.
        if(uuid == null || uuid.isEmpty()){
            SharedPreferences.Editor editor = prefs.edit();
            uuid = UUID.randomUUID().toString();
            editor.putString("uuid", uuid);
            editor.commit();
        }

        // saveCredentials later reads the Context back from this holder to persist the server's
        // reply.
        contextHolder = new DeviceFeatures(context);

        // Boolean.valueOf gives true only for "true" in any case; any other value gives false.
        if (params.containsKey("isdebug"))
            debugMode = Boolean.valueOf(params.get("isdebug"));

        if (params.containsKey("urlprefix"))
            urlPrefix = params.get("urlprefix");

        if (params.containsKey("signatureKey"))
            signatureKey = params.get("signatureKey");

        // Read without a containsKey check, so a missing entry leaves appKey null.
        appKey = params.get("appkey");
        serverUrl = urlPrefix + "/collect/platform/android";

        idle.set(false);
        Logger.info(" 开始 请求中 ...");
        // Cleared even after an earlier success, so the getters return "" until this request
        // succeeds.
        initialized.set(false);
        requestThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The returned JSON is dropped; results reach callers only through the static
                    // fields.
                    FingerprintCollector.requestServer(contextHolder.toJson());
                    idle.set(true);
                } catch (Throwable t) {
                    Logger.error(t.toString());
                    t.printStackTrace();
                    // Every throwable, including JSON and network errors, is reported as "9999";
                    // idle is restored so init can be called again.
                    errorCode = "9999";
                    errorMessage = t.getMessage();
                    idle.set(true);
                }
            }
        });
        requestThread.start();
    }

    /**
     * 获取accessKey数值
     * @return accessKey，如果SDK没有初始化完成，返回空字符串
     */
    public static String getAccessKey() {
        // The accessKey loaded from preferences is withheld until the server confirms it.
        if (initialized.get()) {
            return accessKey;
        } else {
            Logger.warn("正在初始化,请稍候再调用...");
            return "";
        }
    }

    /**
     * 获取deviceId数值
     * @return deviceId，如果SDK没有初始化完成，返回空字符串
     */
    public static String getDeviceId() {
        if (initialized.get()) {
            return deviceId;
        } else {
            Logger.warn("正在初始化,请稍候再调用...");
            return "";
        }
    }

    /**
     * 获取错误码(如果请求服务器失败)
     */
    public static String getErrorCode() {
        return errorCode;
    }

    /**
     * 获取错误信息(如果请求服务器失败)
     */
    public static String getErrorMessage() {
        return errorMessage;
    }

    /**
     * 向服务器发送请求
     */
    private static JSONObject requestServer(JSONObject rawValue)
            throws IOException, NoSuchAlgorithmException,KeyManagementException, JSONException {

        JSONObject head = new JSONObject();
        head.put("appkey", appKey);
        head.put("sdkversion", "4.0");

        String text = rawValue.toString();
        // Field order matters: appKey&uuid&data&4.0, then &deviceId and &accessKey only when
        // non-empty, so a first run signs "K&U&{...}&4.0".
        String signText = appKey + "&" + uuid + "&" + text + "&" + "4.0" ;
        if(deviceId != null && !deviceId.isEmpty()){
            head.put("deviceid", deviceId);
            signText += "&" + deviceId;
        }
        if (accessKey != null && !accessKey.isEmpty()) {
            head.put("accesskey", accessKey);
            signText += "&" + accessKey;
        }
        head.put("uuid", uuid);

        // md5 renders uppercase hex.
        String signature = Md5Utils.md5(signText.getBytes("utf-8"));

        // The features go as a JSON string, not a nested object.
        head.put("data", text);
        head.put("signature", signature);

        // head must be complete here, because the 4.1 signature covers head.toString().
        serverUrl = appendSignature(serverUrl, head);

        JSONObject response = new HttpClient(serverUrl).postJson(head);

        // A null reply or one without "result" changes nothing: initialized stays false and
        // errorCode stays as it was.
        if(response!=null){
            Logger.info("callServer: " + response.toString());

            if (response.has("result")) {
                JSONObject restResult = response.getJSONObject("result");

                // On success, "data" must hold deviceid and accesskey; a missing one throws
                // JSONException, which the worker records as "9999".
                if (restResult.has("success") && restResult.getBoolean("success")) {
                    JSONObject data = response.getJSONObject("data");
                    saveCredentials(data.getString("deviceid"), data.getString("accesskey"));
                    initialized.set(true);
                    requestSucceeded = true;
                }else{
                    errorCode = restResult.getString("errorcode");
                    errorMessage = restResult.getString("message");
                }
            }
        }

        return response;

    }

    // 同步写入设备指纹
    private static synchronized void saveCredentials(String deviceId, String accessKey){
        // Null is turned into "" so the equals checks below can run.
        if(deviceId == null) deviceId = "";
        if(accessKey == null) accessKey = "";

        // Skips the preference write when the server returns the ids already held.
        if(deviceId.equals(FingerprintCollector.deviceId) && accessKey.equals(FingerprintCollector.accessKey)) {
            return;
        }

        FingerprintCollector.deviceId = deviceId;
        FingerprintCollector.accessKey = accessKey;

        // Without a Context the new ids live only in memory.
        Context context = contextHolder.getContext();
        if(context != null){
            SharedPreferences prefs = context
                    .getSharedPreferences("FINGERPRINT", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("deviceid", FingerprintCollector.deviceId);
            editor.putString("accesskey", FingerprintCollector.accessKey);
            editor.commit();
        }
    }

    private static String appendSignature(String url, JSONObject head) throws NoSuchAlgorithmException{
        // Applies when "4.1" appears anywhere in the URL; the path gains "/signature/" plus the
        // MD5 of head's JSON, "|" and signatureKey.
        if(url.contains("4.1")){
            // Surfaces in the worker as "9999" with this message.
            if(signatureKey==null){
                throw new NoSuchAlgorithmException("signatureKey connot be null in 4.1 version");
            }
            StringBuilder signatureBuilder = new StringBuilder(head.toString());
            signatureBuilder.append("|");
            signatureBuilder.append(signatureKey);

            String signature = Md5Utils.md5String(signatureBuilder.toString());
            url = new StringBuilder(url).append( "/signature/").append(signature).toString();
        }
        return url;
    }

}
