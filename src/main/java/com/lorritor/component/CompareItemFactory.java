package com.lorritor.component;

import android.graphics.Bitmap;

public class CompareItemFactory {

    /**
     * 获取 base64 的 CompareItem
     * @param base64data
     */
    public static CompareItem getCompareItemByBase64(String base64data){
        // The constructor compresses the data, so the stored source may differ from base64data.
        return new CompareItemBase64(base64data);
    }

    /**
     * sdk sessionId 的 CompareItem
     * @param sessionType
     */
    public static CompareItem getCompareItemBySessioId(CompareItemSession.SessionType sessionType){
        // The source stays null, which refers to the current session.
        return new CompareItemSession(sessionType);
    }

    /**
     * sdk sessionId 的 CompareItem
     * @param  source   sessionId
     * @param  sessionType
     */
    public static CompareItem getCompareItemBySessioId(String source , CompareItemSession.SessionType sessionType){
        // source is an earlier session id. The source type is still "0".
        return new CompareItemSession(source, sessionType);
    }



    /**
     * 通过 url 获取的 CompareItem
     * @param url  一般为 imgurl
     */
    public static CompareItem getCompareItemByUrl(String url){
        return new CompareItemUrl(url);
    }

    /**
     * 获取的  CompareItem
     * @param bitmap 图片
     */
    public static CompareItem getCompareItemByBitmap(Bitmap bitmap){
        // The bitmap is compressed and stored as base64, so the item carries source type "2".
        return new CompareItemBitmap(bitmap);
    }

}
