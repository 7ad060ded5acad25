/*
 * Wraps a native card detector that also loads face cascades. init copies two cascade files into
 * the private model directory and passes both file paths to native init. After setType and an
 * optional region from setRoi, cardDet takes an NV21 frame together with a DetectionInfo and a
 * minimum focus score. detSuccess forwards a result, with the card and face bitmaps and their
 * scores, to the listener and returns the listener's boolean answer.
 */
package com.garlevel.face;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import java.io.File;

public class OCR {

    static {
        System.loadLibrary("garlevel_face");
    }

    private OcrDetListener ocrDetListener;

    public void init(Context context) {
        FileUtil.getRawFilePath(context
                , context.getResources().getIdentifier("lbpcascade_frontalface", "raw", context.getPackageName())
                , context.getResources().getIdentifier("haarcascade_frontalface_alt2", "raw", context.getPackageName())
        );
        File dir = context.getDir(FileUtil.modelDir, Context.MODE_PRIVATE);
        // The lbp cascade path goes first and the Haar cascade path second, matching the files
        // copied above.
        init(dir.getPath() + "/lbpcascade_frontalface.xml", dir.getPath() + "/haarcascade_frontalface_alt2.xml");
    }

    private native void init(String path1, String path2);

    /**
     * 设置识别的卡片类型
     */
    public native void setType(int type);

    public boolean cardDet(
            byte[] nv21Data
            , int width
            , int height
            , DetectionInfo detectionInfo
            , float minFocusScore) {
        // Defaults the bitmap config to ARGB_8888.
        return cardDet(
                nv21Data
                , width
                , height
                , detectionInfo
                , minFocusScore
                , Bitmap.Config.ARGB_8888
        );
    }

    public native boolean cardDet(
            byte[] nv21Data
            , int width
            , int height
            , DetectionInfo detectionInfo
            , float minFocusScore
            , Bitmap.Config config);

    /**
     * @param frame 输出的框
     */
    public native void getFrame(int isUnion, int round, int width, int height, int offset, Rect frame);

    public native void setRoi(int x, int y, int width, int height);

    public native void releaseRoi();

    public native void release();

    boolean detSuccess(int type, Bitmap cardBitmap, Bitmap faceBitmap, float focusScore, float brightScore, float minFocusScore) {
        // Null bitmaps are logged as 0*0 instead of throwing.
        LLog.i("OCR", "detSuccess  cardBitmap size=" + (cardBitmap == null ? 0 : cardBitmap.getWidth()) + "*" + (cardBitmap == null ? 0 : cardBitmap.getHeight()) + "   faceBitmap size=" + (faceBitmap == null ? 0 : faceBitmap.getWidth()) + "*" + (faceBitmap == null ? 0 : faceBitmap.getHeight()));
        if (ocrDetListener == null) {
            // Without a listener, every result is accepted.
            return true;
        }
        return ocrDetListener.detSuccess(type, cardBitmap, faceBitmap, focusScore, brightScore, minFocusScore);
    }

    void detSuccessScore(float focusScore, float brightScore, float minFocusScore) {
    }


    public void setOcrDetListener(OcrDetListener ocrDetListener) {
        this.ocrDetListener = ocrDetListener;
    }

    public interface OcrDetListener {
        boolean detSuccess(int type, Bitmap cardBitmap, Bitmap faceBitmap, float focusScore, float brightScore, float minFocusScore);
    }
}
