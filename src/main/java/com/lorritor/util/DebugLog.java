/*
 * Sends SDK messages to the Android log under one tag, errors through Log.e and the rest through
 * Log.d.
 */
package com.lorritor.util;

import android.util.Log;

/**
 * SDK 日志，写入 android 日志
 */
public class DebugLog {
    public static final String TAG = "IdSafe";

    public static void e(String msg) {
        // String.valueOf writes a null message as the text "null".
        Log.e(TAG, String.valueOf(msg));
    }

    public static void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }
}
