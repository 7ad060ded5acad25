/*
 * Logging facade whose level methods map to android.util.Log priorities and all end in one private
 * native log call. The Throwable variants render the stack trace into text first, so every message
 * reaches native code as a single string. The remaining natives set a log file, set a storage path
 * and clear cached logs.
 */
package com.garlevel.face;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 日志类
 */
public class LLog {

    static {
        System.loadLibrary("garlevel_face");
    }

    /**
     * ASSERT is the highest Android priority, above ERROR.
     */
    public static void a(String tag, String logMsg) {
        log(Log.ASSERT, tag, logMsg);
    }

    public static void a(String tag, String logMsg, Throwable t) {
        log(Log.ASSERT, tag, logMsg, t);
    }

    public static void d(String tag, String logMsg) {
        log(Log.DEBUG, tag, logMsg);
    }

    public static void d(String tag, String logMsg, Throwable t) {
        log(Log.DEBUG, tag, logMsg, t);
    }

    public static void e(String tag, String logMsg) {
        log(Log.ERROR, tag, logMsg);
    }

    public static void e(String tag, String logMsg, Throwable t) {
        log(Log.ERROR, tag, logMsg, t);
    }

    public static void i(String tag, String logMsg) {
        log(Log.INFO, tag, logMsg);
    }

    public static void i(String tag, String logMsg, Throwable t) {
        log(Log.INFO, tag, logMsg, t);
    }

    public static void w(String tag, String logMsg) {
        log(Log.WARN, tag, logMsg);
    }

    public static void w(String tag, String logMsg, Throwable t) {
        log(Log.WARN, tag, logMsg, t);
    }

    public static void v(String tag, String logMsg) {
        log(Log.VERBOSE, tag, logMsg);
    }

    public static void v(String tag, String logMsg, Throwable t) {
        log(Log.VERBOSE, tag, logMsg, t);
    }

    public static void log(int level, String tag, String logMsg, Throwable t) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        // The trace follows the message with no separator. A null t throws NullPointerException at
        // the printStackTrace call.
        pw.append(logMsg);
        t.printStackTrace(pw);
        log(level, tag, sw.toString());
    }

    private static native void log(int level, String tag, String logMsg);

    /**
     * 设置日志输出文件
     *
     * @param name 日志文件名
     */
    public static native void setLogFileName(String name, boolean flag);

    public static native void setSDPath(String path);

    public static native void clearLogCache();
}
