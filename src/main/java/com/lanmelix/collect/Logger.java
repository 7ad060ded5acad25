/*
 * Thin static wrappers that write info, warning and error messages to the Android log under one
 * fixed tag.
 */
package com.lanmelix.collect;

import android.util.Log;

/**
 * 设备指纹日志
 */
class Logger {
    private static final String TAG = "FingerprintCollector";

    static void info(String msg) {
        Log.i(TAG, msg);
    }

    static void warn(String msg) {
        Log.w(TAG, msg);
    }

    static void error(String msg) {
        Log.e(TAG, msg);
    }
}
