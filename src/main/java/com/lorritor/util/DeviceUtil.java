/*
 * Builds JSON descriptions of the device and host app for outgoing requests, holding every
 * looked-up identifier in the single enum instance. Each cached lookup runs again only while its
 * value is still null. putParams returns a flat, unencoded identifier object. createRequest parses
 * the caller's request JSON, adds a URL-encoded fingerprint object under "fp_info", and pairs the
 * result with a URL from Constants. The machine ID comes from IMEI plus IMSI, falls back to the
 * MAC address, and is computed under mLock. Callers must set the public risk fields and
 * device_info before createRequest for them to be sent.
 */
package com.lorritor.util;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.lanmelix.collect.FingerprintCollector;
import com.lorritor.request.ProductCode;
import com.lorritor.request.RequestData;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

public enum DeviceUtil {

    /**
     * The only constant, so every caller shares one set of cached identifiers and risk fields.
     */
    INSTANCE;

    // 设备机器ID
    private String machine_id;

    // 手机 App 应用的包名
    private String app_id;

    // 手机App 应用的名称
    private String app_name;

    // 手机设备号
    private String imei;

    // 手机 IMSI 号
    private String imsi;

    // 手机 mac 地址
    private String mac_address;

    // SSID
    private String ssid;

    // 手机号
    private String phone_number;

    /**
     * The two values systemRootState can hold once checked; the empty string means no check has
     * run yet.
     */
    private static final String kSystemRootStateDisable = "0";

    private static final String kSystemRootStateEnable = "1";

    // root 判断，一般不会变，判断一次就行
    private static String systemRootState = "";

    // 第三方风险标识
    public String divid_risk;

    /**
     * Like divid_risk, this is copied into the fingerprint by createRequest and then URL-encoded;
     * while it is null, put removes the key, so it is simply left out.
     */
    public String checkid_risk;

    /**
     * Added to the fingerprint as a nested object, and skipped by the URL-encoding pass so it
     * stays JSON rather than becoming an encoded string.
     */
    public JSONObject device_info;

    /**
     * Guards only the lazy machine_id computation; the other cached fields are filled without
     * locking.
     */
    private Lock mLock = new ReentrantLock();

    /**
     * Looks for an "su" file in each of the five directories and stores "1" on the first hit. Any
     * exception during the checks, or no hit at all, stores "0". The result is static, so every
     * later call returns it without touching the file system.
     */
    public static String isRootSystem() {
        if (!"".equals(systemRootState)) {
            return systemRootState;
        }
        String[] places =
                {"/system/bin/", "/system/xbin/", "/system/sbin/", "/sbin/", "/vendor/bin/"};

        try {
            for (String where : places) {
                if (new File(where + "su").exists()) {
                    systemRootState = kSystemRootStateEnable;
                    return systemRootState;
                }
            }
        } catch (Exception e) {
        }
        systemRootState = kSystemRootStateDisable;
        return systemRootState;
    }

    /**
     * Uses the same fixed transcode, channel flag and identifier getters as createRequest, but
     * leaves values unencoded. A JSONException is only printed, so a partly filled object can be
     * returned. Null identifiers drop their keys.
     */
    public JSONObject putParams(Context context) {
        JSONObject json = new JSONObject();
        try {
            json.put("transcode", "1000");
            json.put("id_machine", getMachineId(context));
            json.put("flag_chnl", "1");
            json.put("ver_sdk", "V4.3.LL20180525.20180525");
            json.put("manufacturer", Build.MANUFACTURER);
            json.put("app_id", getAppId(context));
            json.put("app_name", getAppName(context));
            json.put("imei_mob", getIMEI(context));
            json.put("imsi_mob", getIMSI(context));
            json.put("mac_address", getMacAddress(context));
            json.put("wifi_name", getSSID(context));
            json.put("dri_name", Build.MODEL);
            json.put("and_root", isRootSystem());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * reqJson must parse as a JSON object or JSONException is thrown before any fingerprint work.
     * The transcode is stored and also mapped to a product code through ProductCode.
     */
    public RequestData createRequest(Context context, String reqJson, String transcode,
            String reqType) throws JSONException {
        JSONObject request = new JSONObject(reqJson);
        JSONObject jsonFinger = new JSONObject();
        jsonFinger.put("transcode", transcode);
        jsonFinger.put("id_machine", getMachineId(context));
        jsonFinger.put("noProduct", ProductCode.fromTransCode(transcode));
        jsonFinger.put("platform", "1");
        jsonFinger.put("access_key", FingerprintCollector.getAccessKey());
        jsonFinger.put("device_id", FingerprintCollector.getDeviceId());
        // The collector's error is reported only when it produced no device ID, formatted as
        // "[code]message".
        if (TextUtils.isEmpty(FingerprintCollector.getDeviceId())) {
            jsonFinger.put("fp_msg",
                    "[" + FingerprintCollector.getErrorCode() + "]" + FingerprintCollector.getErrorMessage());
        }
        jsonFinger.put("flag_chnl", "1");
        jsonFinger.put("ver_sdk", "V4.3.LL20180525.20180525");
        jsonFinger.put("manufacturer", Build.MANUFACTURER);
        jsonFinger.put("app_id", getAppId(context));
        jsonFinger.put("app_name", getAppName(context));
        jsonFinger.put("imei_mob", getIMEI(context));
        jsonFinger.put("imsi_mob", getIMSI(context));
        jsonFinger.put("mac_address", getMacAddress(context));
        jsonFinger.put("wifi_name", getSSID(context));
        jsonFinger.put("dri_name", Build.MODEL);
        jsonFinger.put("and_root", isRootSystem());
        jsonFinger.put("divid_risk", divid_risk);
        jsonFinger.put("checkid_risk", checkid_risk);
        jsonFinger.put("device_info", device_info);

        // Every value except the named keys is turned into a string, has double quotes replaced by
        // single quotes, and is URL-encoded as UTF-8. For example, a"b c becomes a'b c and then
        // a%27b+c. Only existing keys are overwritten, so the key set does not change during the
        // loop.
        for (Iterator<String> keys = jsonFinger.keys(); keys.hasNext(); ) {
            String key = keys.next();
            try {
                if (!"timer_active".equals(key) && !"photo_active".equals(key)
                        && !"device_info".equals(key)) {
                    String value = jsonFinger.optString(key, "").replaceAll("\"", "'");
                    jsonFinger.put(key, URLEncoder.encode(value, "utf-8"));
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        DebugLog.e("fp_infoRequest: " + jsonFinger.toString());
        // The fingerprint is nested in the caller's request, and any "fp_info" the caller already
        // set is replaced.
        request.put("fp_info", jsonFinger);

        String allRequest = request.toString();
        DebugLog.e("allRequest: " + allRequest);
        // The endpoint depends only on reqType. The body is the whole request serialized once.
        String url = Constants.getRequestUrl(reqType);
        return new RequestData(url, allRequest);
    }

    /**
     * Below API 23 permissions are granted at install time, so the method reports true. An
     * exception from the check also counts as granted.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean isGrantedPermissions(Context ctx, String permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                return ContextCompat.checkSelfPermission(ctx, permission)
                        == PackageManager.PERMISSION_GRANTED;
            } catch (Exception e) {
                return true;
            }
        }
        return true;
    }

    /**
     * A null result from TelephonyManager leaves the cache null, so the next call queries again if
     * the permission is still granted.
     */
    private String getIMEI(Context context) {
        if (null == imei
                && isGrantedPermissions(context, Manifest.permission.READ_PHONE_STATE)) {
            TelephonyManager tm =
                    (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            imei = tm.getDeviceId();
        }
        return imei;
    }

    private String getIMSI(Context context) {
        if (null == imsi && isGrantedPermissions(context, Manifest.permission.READ_PHONE_STATE)) {
            TelephonyManager tm =
                    (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            imsi = tm.getSubscriberId();
        }
        return imsi;
    }

    /**
     * The lock makes concurrent first callers compute the ID once. The finally block releases it
     * even if the derivation throws.
     */
    private String getMachineId(Context context) {
        try {
            mLock.lock();
            if (machine_id == null) {
                machine_id = getDeviceMachineId(context);
            }
            return machine_id;
        } finally {
            mLock.unlock();
        }
    }

    /**
     * The ID string's hash h becomes a UUID with high bits h and low bits (h << 32 | h). For h = 1
     * the result is 00000000-0000-0001-0000-000100000001. For a negative h, sign extension fills
     * the upper half of the low bits with ones. "NotGrant" is cached in machine_id by
     * getMachineId, so later calls keep returning it.
     */
    private String getDeviceMachineId(Context context) {
        String imei = getIMEI(context);
        String imsi = getIMSI(context);
        String id = (TextUtils.isEmpty(imei) ? "" : imei) + (TextUtils.isEmpty(imsi) ? "" : imsi);
        if (TextUtils.isEmpty(id)) {
            id = getMacAddress(context);
        }
        if (TextUtils.isEmpty(id)) {
            return "NotGrant";
        }
        int deviceCode = id.hashCode();
        return new UUID(deviceCode, (long) deviceCode << 32 | deviceCode).toString();
    }

    /**
     * Cached only when WifiManager reports connection info; a null WifiInfo leaves the cache null
     * for a later retry.
     */
    private String getMacAddress(Context context) {
        if (null == mac_address && isGrantedPermissions(context, Manifest.permission.ACCESS_WIFI_STATE)) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiinfo = wifiManager.getConnectionInfo();
            if (null != wifiinfo) {
                mac_address = wifiinfo.getMacAddress();
            }
        }
        return mac_address;
    }

    /**
     * Android usually returns the SSID wrapped in double quotes. They become single quotes here,
     * so "Home" is stored as 'Home' and needs no escaping later.
     */
    private String getSSID(Context context) {

        if (null == ssid && isGrantedPermissions(context, Manifest.permission.ACCESS_WIFI_STATE)) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiinfo = wifiManager.getConnectionInfo();
            if (null != wifiinfo) {
                ssid = wifiinfo.getSSID();
                ssid = ssid.replaceAll("\"", "'");
            }
        }
        return ssid;
    }

    /**
     * Public, but follows the same cache-while-null and permission pattern as getIMEI. Nothing in
     * this class sends the number.
     */
    public String getPhoneNumber(Context context) {
        if (null == phone_number
                && isGrantedPermissions(context, Manifest.permission.READ_PHONE_STATE)) {
            TelephonyManager tm =
                    (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            phone_number = tm.getLine1Number();
        }
        return phone_number;
    }

    /**
     * The label is a CharSequence cast to String and cached after the first call.
     */
    private String getAppName(Context context) {
        if (null == app_name) {
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            PackageManager pkgMgr = context.getPackageManager();
            app_name = (String) pkgMgr.getApplicationLabel(applicationInfo);
        }
        return app_name;
    }

    private String getAppId(Context context) {
        if (null == app_id) {
            app_id = context.getPackageName();
        }
        return app_id;
    }
}
