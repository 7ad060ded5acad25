/*
 * Abstract photo carrier holding source, sourceType and imgType as strings; subclasses fix the
 * type codes in their constructors, and getComparePhoto copies the three values into a
 * CompareBean.ComparePhoto for the request.
 */
package com.lorritor.component;

import com.lorritor.module.CompareBean;

/**
 * 鉴一和比对的照片载体<br>
 * source 对应 源<br>
 * sourcetype 0-session，1-URL,2-base64<br>
 * imgtype 3-grid<br>
 */
public abstract class CompareItem {

    String source;
    String sourceType;
    String imgType;

    public abstract String getValue();

    public CompareItem(String source, String sourceType, String imgType) {
        this.source = source;
        this.sourceType = sourceType;
        this.imgType = imgType;
    }

    public CompareItem() {
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public String getImgType() {
        return imgType;
    }

    public void setImgType(String imgType) {
        this.imgType = imgType;
    }

    public CompareBean.ComparePhoto getComparePhoto() {
        // Builds a fresh ComparePhoto on each call and also stores it in the public comparePhoto
        // field, replacing any earlier one; later setter calls do not change a photo already
        // returned.
        comparePhoto = new CompareBean.ComparePhoto();
        comparePhoto.img_file_source = sourceType;
        comparePhoto.img_file = source;
        comparePhoto.img_file_type = imgType;
        return comparePhoto;
    }

    public CompareBean.ComparePhoto comparePhoto;
}
