/*
 * Keeps one of two video-review inputs in a shared static instance: a customer bitmap or a linked
 * order id. Each factory overload creates the instance if needed, sets its own input and clears
 * the other, so at most one is set at a time. recyle recycles the bitmap and drops the instance.
 * isNull reports true when there is no instance or neither input is set.
 */
package com.lorritor.api;

import android.graphics.Bitmap;

/**
 * 面审入参类，单例.
 */
public class VideoParameter {

    public static VideoParameter instance;

    private Bitmap customerBitmap;

    private String linkOrderid;

    /**
     * Returns the current instance without creating one. It is null before any factory call and
     * after recyle.
     */
    public static VideoParameter getInstance() {
        return instance;
    }

    public static VideoParameter getInstance(Bitmap customerBitmap) {
        if (instance == null) {
            instance = new VideoParameter();
        }
        instance.setCustomerBitmap(customerBitmap);
        instance.setLinkOrderid(null);
        return instance;
    }

    public static VideoParameter getInstance(String linkOrderid) {
        if (instance == null) {
            instance = new VideoParameter();
        }
        instance.setCustomerBitmap(null);
        instance.setLinkOrderid(linkOrderid);
        return instance;
    }

    private VideoParameter() {
    }

    public Bitmap getCustomerBitmap() {
        return customerBitmap;
    }

    public void setCustomerBitmap(Bitmap customerBitmap) {
        this.customerBitmap = customerBitmap;
    }

    public String getLinkOrderid() {
        return linkOrderid;
    }

    public void setLinkOrderid(String linkOrderid) {
        this.linkOrderid = linkOrderid;
    }

    public static void recyle() {
        if (instance != null) {
            instance.setLinkOrderid(null);
            // 释放bitmap
            Bitmap b = instance.getCustomerBitmap();
            if (b != null && !b.isRecycled()) {
                // Frees the pixel memory, so any other holder of this same bitmap can no longer
                // draw it.
                b.recycle();
            }
            instance = null;
        }
    }

    public static Boolean isNull() {
        if (instance == null || (instance.getCustomerBitmap() == null && instance.getLinkOrderid() == null)) {
            return true;
        }
        return false;
    }
}
