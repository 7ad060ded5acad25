/*
 * Static Android helpers for the cache directory, the soft keyboard, bitmap conversion, a private
 * preferences file, network status and opening a front or back camera.
 */
package com.lorritor.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.IBinder;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.ByteArrayOutputStream;

public class Utils {

    /**
     * Uses the external cache only when external storage is mounted, otherwise the internal cache
     * directory.
     */
    public static String getAppCachePath(Context context) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return context.getExternalCacheDir().toString();
        } else {
            return context.getCacheDir().toString();
        }
    }

    public static void hideInput(Context ctx, IBinder token) {
        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public static void showInput(Context ctx, View v) {
        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Null data returns null; undecodable bytes also give null from BitmapFactory.
     */
    public static Bitmap bytes2Bitmap(byte[] data, BitmapFactory.Options opts) {
        if (data != null) {
            return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
        }

        return null;
    }

    /**
     * Always encodes as JPEG at quality 100, so any alpha channel is lost.
     */
    public static byte[] bitmap2Bytes(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        return baos.toByteArray();
    }

    /**
     * Writes to the private "ud_cache" file that getSharedPref reads. apply() saves
     * asynchronously, but a following read still sees the new value.
     */
    public static void saveSharedPref(Context ctx, String key, String value) {
        SharedPreferences pref = ctx.getSharedPreferences("ud_cache", Context.MODE_PRIVATE);
        pref.edit().putString(key, value).apply();
    }

    public static String getSharedPref(Context ctx, String key, String defValue) {
        SharedPreferences pref = ctx.getSharedPreferences("ud_cache", Context.MODE_PRIVATE);
        return pref.getString(key, defValue);
    }

    /**
     * Returns true as soon as any network reports CONNECTED; a missing manager or info array gives
     * false.
     */
    public static boolean isNetworkAvailable(Context ctx) {
        boolean hasNetwork = false;
        ConnectivityManager manager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != null) {
            NetworkInfo[] info = manager.getAllNetworkInfo();
            if (info != null) {
                for (int i = 0; i < info.length; i++) {
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        hasNetwork = true;
                        break;
                    }
                }
            }

        }

        return hasNetwork;
    }

    /**
     * With exactly one camera it returns 0 whatever the requested facing. Otherwise it returns the
     * first matching index, or -1 if none matches or there are no cameras. The info object ends up
     * holding the last camera examined, which is the chosen one when a match is found.
     */
    public static int getCameraID(boolean isFront, Camera.CameraInfo facingInfo) {
        int cameraId = -1;
        Camera.CameraInfo info = facingInfo;
        if (null == facingInfo) {
            info = new Camera.CameraInfo();
        }
        int numberOfCameras = Camera.getNumberOfCameras();

        if (numberOfCameras == 1) {
            cameraId = 0;
            Camera.getCameraInfo(0, info);
            return cameraId;
        }

        for (int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, info);
            if (isFront) {
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    cameraId = i;
                    break;
                }
            } else {
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    cameraId = i;
                    break;
                }
            }
        }

        return cameraId;
    }

    /**
     * 打开前置或者后置摄像头，失败时返回 null
     */
    public static Camera openCamera(boolean isFront, Camera.CameraInfo info) {
        // Passing the caller's info lets them read the chosen camera's facing and orientation
        // after the call.
        int cameraId = getCameraID(isFront, info);
        if (0 > cameraId) {
            return null;
        }
        Camera camera = null;
        try {
            camera = Camera.open(cameraId);
        } catch (Exception e) {
            if (null != camera) {
                try {
                    camera.release();
                } catch (Exception e2) {
                }
            }
            camera = null;
        }
        return camera;
    }
}
