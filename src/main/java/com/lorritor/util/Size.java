/*
 * Mutable width and height pair, used for camera preview sizes.
 */
package com.lorritor.util;

/**
 * 相机预览尺寸
 */
public class Size {
    public int width;
    public int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
