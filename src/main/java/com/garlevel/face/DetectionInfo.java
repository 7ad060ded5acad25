/*
 * Carries one card-detection result. It holds four edge flags, which detected() needs all true,
 * plus the side and light codes and a focus flag. It also keeps the cropped bitmaps and saved
 * image paths for each card side.
 */
package com.garlevel.face;

import android.graphics.Bitmap;

/**
 * Result holder filled by OCR.cardDet: the card edges found in the frame, the card side, its
 * light, and the bitmaps cut from it.
 */
public class DetectionInfo {
    public boolean topEdge;
    public boolean bottomEdge;
    public boolean leftEdge;
    public boolean rightEdge;
    /**
     * 0 正面, 1 反面
     */
    public int cardType;
    /**
     * -1 过暗, 0 正常, 1 过亮
     */
    public int lightType;
    public boolean isNeedFocus;
    public Bitmap frontBitmap;
    public Bitmap frontFaceBitmap;
    public Bitmap backBitmap;
    public boolean isHasFront;
    public boolean isHasBack;
    public String frontImagePath;
    public String backImagePath;

    /**
     * 四条边都找到
     */
    public boolean detected() {
        return topEdge && bottomEdge && leftEdge && rightEdge;
    }
}
