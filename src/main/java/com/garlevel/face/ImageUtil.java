/*
 * Converts or saves NV21 camera frames through native code, optionally cropped to a region and
 * scaled. The public overloads fill in defaults and reduce a Rect to x, y, width and height.
 * saveImage sends an all-zero region. byte2BitmapByCheck refuses an empty region, clamps it to the
 * rotated frame, and returns the bitmap and its score through an LLBitmap.
 */
package com.garlevel.face;

import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * 保存图片
 */
public class ImageUtil {

    /**
     * cameraType values passed through to native code. byte2BitmapByCheck always passes frontCamera.
     */
    public static final int frontCamera = -1;//前置相机
    public static final int backCamera = 1;//后置相机

    static {
        System.loadLibrary("garlevel_face");
    }

    public static boolean saveImageByRoi(String path, byte[] nv21Data, int width, int height, Rect roi, int cameraType) {
        // The scale defaults to 1.
        return saveImageByRoi(path, nv21Data, width, height, roi, 1, cameraType);
    }

    public static boolean saveImageByRoi(String path, byte[] nv21Data, int width, int height, Rect roi, float scaleSize, int cameraType) {
        // A null or zero-sized region falls back to saving the whole frame.
        if (roi == null || roi.width() == 0 || roi.height() == 0) {
            return saveImage(path, nv21Data, width, height, scaleSize, cameraType);
        }
        return saveImageByRoi(path, nv21Data, width, height, roi.left, roi.top, roi.width(), roi.height(), scaleSize, cameraType);
    }

    public static boolean saveImage(String path, byte[] nv21Data, int width, int height, int cameraType) {
        // An all-zero region is what this class passes when no crop is given.
        return saveImageByRoi(path, nv21Data, width, height, 0, 0, 0, 0, cameraType);

    }

    public static boolean saveImage(String path, byte[] nv21Data, int width, int height, float scaleSize, int cameraType) {
        return saveImageByRoi(path, nv21Data, width, height, 0, 0, 0, 0, scaleSize, cameraType);

    }

    private static boolean saveImageByRoi(String path, byte[] nv21Data, int width, int height, int roiX, int roiY, int roiWidth, int roiHeight, int cameraType) {
        return saveImageByRoi(path, nv21Data, width, height, roiX, roiY, roiWidth, roiHeight, 1, cameraType);
    }

    private static native boolean saveImageByRoi(String path, byte[] nv21Data, int width, int height, int roiX, int roiY, int roiWidth, int roiHeight, float scaleSize, int cameraType);

    public static boolean byte2BitmapByCheck(LLBitmap llBitmap, byte[] nv21Data, int width, int height, Rect roi, Bitmap.Config config) {
        // minScore defaults to 0.
        return byte2BitmapByCheck(llBitmap, nv21Data, width, height, roi, 0, config);
    }

    public static boolean byte2BitmapByCheck(LLBitmap llBitmap, byte[] nv21Data, int width, int height, Rect roi, float minScore, Bitmap.Config config) {
        if (roi == null || roi.width() == 0 || roi.height() == 0) {
            return false;
        } else {
            // roi 以旋转后的图像为准，宽高对调
            if (roi.left < 0) roi.left = 0;
            if (roi.top < 0) roi.top = 0;
            if (roi.right > height) roi.right = height;
            if (roi.bottom > width) roi.bottom = width;
            return byte2BitmapByCheck(llBitmap, nv21Data, width, height, roi.left, roi.top, roi.width(), roi.height(), minScore, config, frontCamera);
        }
    }

    public static Bitmap byte2Bitmap(byte[] nv21Data, int width, int height) {
        LLBitmap llBitmap = new LLBitmap();
        // Requests the whole rotated frame with the region's width and height swapped, so a
        // 640x480 frame asks for 480x640 in RGB_565.
        if (byte2BitmapByCheck(llBitmap, nv21Data, width, height, 0, 0, height, width, 0, Bitmap.Config.RGB_565, frontCamera)) {
            // Returns null when the native call reports false.
            return llBitmap.bitmap;
        }
        return null;
    }

    private static native boolean byte2BitmapByCheck(LLBitmap llBitmap, byte[] nv21Data, int width, int height, int roiX, int roiY, int roiWidth, int roiHeight, float minScore, Bitmap.Config config, int cameraType);

    public static native boolean saveBitmap(String path, Bitmap bitmap);

}
