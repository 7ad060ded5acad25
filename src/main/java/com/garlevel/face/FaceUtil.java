/*
 * Static face finder backed by native code. init copies one Haar cascade into the private model
 * directory, passes its full file path to native init and returns the native result. Each find
 * method allocates a four-int buffer, lets native code fill it, and turns it into a Rect, or
 * returns null when nothing is found.
 */
package com.garlevel.face;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import java.io.File;

public class FaceUtil {
    static {
        System.loadLibrary("garlevel_face");
    }

    public static boolean init(Context context) {
        FileUtil.getRawFilePath(context
                , context.getResources().getIdentifier("haarcascade_frontalface_alt2", "raw", context.getPackageName())
        );
        File dir = context.getDir(FileUtil.modelDir, Context.MODE_PRIVATE);
        // Concatenating the File uses its path, for example
        // .../app_ll_model/haarcascade_frontalface_alt2.xml.
        return init(dir + "/haarcascade_frontalface_alt2.xml");
    }

    private static native boolean init(String path);

    public static native void release();

    public static Rect findFaceInBitmap(Bitmap bitmap) {
        return findFaceInBitmap(bitmap, 0);
    }

    public static Rect findFaceInBitmap(Bitmap bitmap, int angle) {
        int[] face = new int[4];
        if (findFaceInBitmap(bitmap, angle, face)) {
            // The four ints go to Rect(left, top, right, bottom), so they are edges, not a width
            // and height.
            return new Rect(face[0], face[1], face[2], face[3]);
        } else {
            return null;
        }
    }

    private static native boolean findFaceInBitmap(Bitmap bitmap, int angle, int[] face);

    /**
     * Height comes before width here, unlike the frame methods in FaceAr, ImageUtil and OCR.
     */
    public static Rect findFaceInByte(byte[] data, int height, int width) {
        return findFaceInByte(data, height, width, 0);
    }

    public static Rect findFaceInByte(byte[] data, int height, int width, int angle) {
        int[] face = new int[4];
        if (findFaceInByte(data, height, width, angle, face)) {
            return new Rect(face[0], face[1], face[2], face[3]);
        } else {
            return null;
        }
    }

    private static native boolean findFaceInByte(byte[] data, int height, int width, int angle, int[] face);

    public static Bitmap findFaceInBitmap1(Bitmap bitmap) {
        return findFaceInBitmap1(bitmap, 0, Bitmap.Config.ARGB_8888);
    }

    public static Bitmap findFaceInBitmap1(Bitmap bitmap, int angle) {
        return findFaceInBitmap1(bitmap, angle, Bitmap.Config.ARGB_8888);
    }

    public native static Bitmap findFaceInBitmap1(Bitmap bitmap, int angle, Bitmap.Config config);
}
