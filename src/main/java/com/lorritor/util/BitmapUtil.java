/*
 * Shrinks bitmaps to fit a box and converts between Bitmap and base64 text; compressBase64 chains
 * base64 decoding, compressBitMap and bitmap2Base64.
 */
package com.lorritor.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

/**
 * 图片压缩与 base64 转换
 */
public class BitmapUtil {

    /**
     * Scales the bitmap down, keeping its ratio, until it fits maxWidth x maxHeight; a bitmap that
     * already fits is returned as it is.
     */
    public static Bitmap compressBitMap(Bitmap bitmap, int maxWidth, int maxHeight) {
        // The smaller of the two ratios lets both sides fit: 2000x1000 into 1000x1000 gives
        // min(0.5, 1.0) = 0.5, so the result is 1000x500.
        float scale = Math.min(maxWidth * 1f / bitmap.getWidth(), maxHeight * 1f / bitmap.getHeight());
        if (scale >= 1) {
            return bitmap;
        }
        // Each side is clamped to at least 1 so a very small scale never asks for a zero-pixel
        // bitmap.
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    public static String bitmap2Base64(Bitmap bitmap) {
        // NO_WRAP keeps the text on one line with no line breaks.
        return Base64.encodeToString(Utils.bitmap2Bytes(bitmap), Base64.NO_WRAP);
    }

    /**
     * Decodes a base64 image, fits it into maxWidth x maxHeight and encodes it again. Data that
     * do not decode to an image are returned unchanged.
     */
    public static String compressBase64(String base64, int maxWidth, int maxHeight) {
        // Text that is not valid base64 makes Base64.decode throw before the image check.
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        // BitmapFactory returns null for bytes that are not a known image format.
        if (bitmap == null) {
            return base64;
        }
        return bitmap2Base64(compressBitMap(bitmap, maxWidth, maxHeight));
    }
}
