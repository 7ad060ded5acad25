/*
 * Builds the device description sent with collection requests. The constructor keeps the
 * application context. Each toJson call reads the OS, build, Android ID, package and screen values
 * afresh into one flat JSON object.
 */
package com.lanmelix.collect;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备特征：随采集请求上送
 */
public class DeviceFeatures {
    private final Context context;

    public DeviceFeatures(Context context) {
        // Keeping the application context rather than the one passed in stops this object from
        // holding on to an Activity.
        this.context = context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }

    public JSONObject toJson() throws JSONException {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return new JSONObject()
                .put("os", "android")
                .put("os_version", Build.VERSION.RELEASE)
                .put("sdk_int", Build.VERSION.SDK_INT)
                .put("brand", Build.BRAND)
                .put("manufacturer", Build.MANUFACTURER)
                .put("model", Build.MODEL)
                .put("fingerprint", Build.FINGERPRINT)
                .put("android_id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID))
                .put("package", context.getPackageName())
                .put("screen", dm.widthPixels + "x" + dm.heightPixels);
    }
}
