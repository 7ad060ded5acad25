/*
 * Output holder whose bitmap and score ImageUtil.byte2BitmapByCheck fills.
 */
package com.garlevel.face;

import android.graphics.Bitmap;

/**
 * llBitmap结构
 */
public class LLBitmap {
    public Bitmap bitmap;
    public float score;//bitmap得分
}
