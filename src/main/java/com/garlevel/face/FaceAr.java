/*
 * Wraps a native face liveness detector. init copies seven raw model resources into the app's
 * private model directory and then passes that directory to native init. After that, setType,
 * saveVideo and faceDet can be used, and release frees the native state. Results come back two
 * ways: faceDet fills a FaceInfo and returns an int, and the package-private onLoseFace and
 * onDetFace methods forward events to an optional listener. That listener is set by init or
 * setFaceChangeListener and cleared by release.
 */
package com.garlevel.face;

import android.content.Context;

import java.io.File;

public class FaceAr {
    /**
     * 向左转动头部
     */
    public static final int LLFaceARDetectorFaceToLeft = 0x1;
    /**
     * 向右转动头部
     */
    public static final int LLFaceARDetectorFaceToRight = 0x2;
    /**
     * 摇头
     */
    public static final int LLFaceARDetectorSwingHead = 0x3;
    /**
     * 眨眼
     */
    public static final int LLFaceARDetectorBlink = 0x4;
    /**
     * 微笑
     */
    public static final int LLFaceARDetectorSmile = 0x5;

    private FaceChangeListener faceChangeListener;

    static {
        System.loadLibrary("garlevel_face");
    }

    public void init(Context context) {
        init(context, null);
    }

    public void init(Context context, FaceChangeListener faceChangeListener) {
        // Null is allowed here; both forwarding methods check for it before calling.
        this.faceChangeListener = faceChangeListener;
        FileUtil.getRawFilePath(context
                , context.getResources().getIdentifier("angle_super_v1", "raw", context.getPackageName())
                , context.getResources().getIdentifier("eye_close", "raw", context.getPackageName())
                , context.getResources().getIdentifier("eye_open", "raw", context.getPackageName())
                , context.getResources().getIdentifier("eye_svm", "raw", context.getPackageName())
                , context.getResources().getIdentifier("lab", "raw", context.getPackageName())
                , context.getResources().getIdentifier("ll_md", "raw", context.getPackageName())
                , context.getResources().getIdentifier("ll_ss", "raw", context.getPackageName())
        );
        File dir = context.getDir(FileUtil.modelDir, Context.MODE_PRIVATE);
        // The path ends with a slash, for example .../app_ll_model/. The copy above runs first, so
        // the .bin files already exist there when native init gets the directory.
        init(dir.getPath() + "/");
    }

    public void release() {
        // Cleared before the native release, so the forwarding methods drop any events that come
        // afterwards.
        faceChangeListener = null;
        nRelease();
    }

    private native void init(String modelDir);

    /**
     * 设置活体检测的种类
     */
    public native void setType(int types);

    /**
     * 打开存储视频开关和路径
     */
    public native void saveVideo(String path);

    public native int faceDet(byte[] nv21, int width, int height, FaceInfo faceInfo, boolean isMirror);

    private native void nRelease();

    void onLoseFace() {
        LLog.i("FaceAr", "onLoseFace");
        // The listener is null when init(Context) was used, or after release.
        if (this.faceChangeListener != null) {
            this.faceChangeListener.onLoseFace();
        }
    }

    void onDetFace(boolean isSuccess) {
        LLog.i("FaceAr", "onDetFace: " + isSuccess);
        if (this.faceChangeListener != null) {
            this.faceChangeListener.onDetFace(isSuccess);
        }
    }

    public void setFaceChangeListener(FaceChangeListener faceChangeListener) {
        this.faceChangeListener = faceChangeListener;
    }

    public interface FaceChangeListener {
        void onLoseFace();

        void onDetFace(boolean isSuccess);
    }
}
