/*
 * Holds the options for the ID-card OCR step: whether to show a confirm screen, whether to
 * validate expiry (on by default), which recognised fields to hide, extension info and a notify
 * URL. The hidden fields are kept as one comma-separated string in hideSensitive. mosaicIdName and
 * mosaicIdNumber build that string, and confirmAble reads it, allowing confirmation only while
 * id_name is not hidden. getAuthOp reports AuthBuilder.OPTION_OCR, useable always returns true,
 * and the component is parcelled field by field in matching order.
 */
package com.lorritor.component;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.lorritor.api.AuthBuilder;

public class OCRComponent extends AuthComponent implements Parcelable {
    @Override
    public int getAuthOp() {
        return AuthBuilder.OPTION_OCR;
    }

    @Override
    public boolean useable() {
        return true;
    }

    public OCRComponent() {
    }

    private boolean showConfirm;

    /**
     * 设置是否需要OCR界面展示数据
     */
    public OCRComponent showConfirm(boolean showConfirm) {
        this.showConfirm = showConfirm;
        return this;
    }

    /**
     * 返回是否需要OCR界面展示数据
     */
    public boolean isShowConfirm() {
        return showConfirm;
    }

    /**
     * TextUtils.isEmpty covers both null and "". For example, "id_number" gives true, while
     * "id_number,id_name" gives false because it contains id_name.
     */
    public boolean confirmAble() {
        if (TextUtils.isEmpty(hideSensitive))
            return true;
        if (!hideSensitive.contains("id_name"))
            return true;
        return false;
    }

    public boolean isVilidateExpired() {
        return vilidateExpired;
    }

    /**
     * 身份证OCR是否验证过期
     *
     * @param vilidateExpired true
     */
    public OCRComponent setVilidateExpired(boolean vilidateExpired) {
        this.vilidateExpired = vilidateExpired;
        return this;
    }

    public boolean isHandable() {
        return handable;
    }

    /**
     * vilidateExpired starts true. handable has no setter here, so its value is the default false
     * or whatever was read from a Parcel.
     */
    private boolean vilidateExpired = true;
    private boolean handable;
    /**
     * Comma-separated keys of fields to hide. It is null until a mosaic call or setHideSensitive
     * sets it.
     */
    private String hideSensitive;


    public String getHideSensitive() {
        return hideSensitive;
    }

    /**
     * 是否隐藏真姓名
     */
    public OCRComponent mosaicIdName(boolean mosaicIdName) {
        if (mosaicIdName) {
            if (TextUtils.isEmpty(hideSensitive)) hideSensitive = "id_name";
            else hideSensitive += ",id_name";
        } else {
            if (!TextUtils.isEmpty(hideSensitive))
                hideSensitive = hideSensitive.replaceAll("id_name", "").replace(",", "");
        }
        return this;
    }

    /**
     * 是否隐藏身份证号码
     */
    public OCRComponent mosaicIdNumber(boolean mosaicIdNumber) {
        if (mosaicIdNumber) {
            if (TextUtils.isEmpty(hideSensitive)) hideSensitive = "id_number";
            else hideSensitive += ",id_number";
        } else {
            if (!TextUtils.isEmpty(hideSensitive))
                hideSensitive = hideSensitive.replaceAll("id_number", "").replace(",", "");
        }
        return this;
    }


    /**
     * Replaces the whole key string and bypasses the mosaic helpers. It returns void, so it cannot
     * be chained.
     */
    public void setHideSensitive(String hideSensitive) {
        this.hideSensitive = hideSensitive;
    }

    /**
     * 扩展信息
     */
    public String getExtensionInfo() {
        return extensionInfo;
    }

    public void setExtensionInfo(String extensionInfo) {
        this.extensionInfo = extensionInfo;
    }

    @Override
    public String getNotifyUrl() {
        return notify_url;
    }

    public OCRComponent setNotifyUrl(String notify_url) {
        this.notify_url = notify_url;
        return this;
    }

    private String extensionInfo;
    String notify_url;

    public boolean isShowConfirmIdNumber() {
        return showConfirmIdNumber;
    }

    /**
     * 是否展示识别后的信息
     *
     * @param showConfirmIdNumber false 不显示信息确认界面
     */
    public OCRComponent showConfirmIdNumber(boolean showConfirmIdNumber) {
        this.showConfirmIdNumber = showConfirmIdNumber;
        return this;
    }

    /**
     * Defaults to false and is independent of showConfirm. Both are parcelled separately.
     */
    private boolean showConfirmIdNumber = false;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the OCRComponent(Parcel) constructor field for field.
        dest.writeByte(this.vilidateExpired ? (byte) 1 : (byte) 0);
        dest.writeByte(this.handable ? (byte) 1 : (byte) 0);
        dest.writeString(this.hideSensitive);
        dest.writeString(this.extensionInfo);
        dest.writeString(this.notify_url);
        dest.writeByte(this.showConfirmIdNumber ? (byte) 1 : (byte) 0);
        dest.writeByte(this.showConfirm ? (byte) 1 : (byte) 0);
    }

    protected OCRComponent(Parcel in) {
        this.vilidateExpired = in.readByte() != 0;
        this.handable = in.readByte() != 0;
        this.hideSensitive = in.readString();
        this.extensionInfo = in.readString();
        this.notify_url = in.readString();
        this.showConfirmIdNumber = in.readByte() != 0;
        this.showConfirm = in.readByte() != 0;
    }

    public static final Creator<OCRComponent> CREATOR = new Creator<OCRComponent>() {
        @Override
        public OCRComponent createFromParcel(Parcel source) {
            return new OCRComponent(source);
        }

        @Override
        public OCRComponent[] newArray(int size) {
            return new OCRComponent[size];
        }
    };
}
