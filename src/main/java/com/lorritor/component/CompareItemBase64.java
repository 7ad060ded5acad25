/*
 * Photo item for base64 image data, sent with sourceType "2" and imgType "1"; it can be written to
 * and restored from an Android Parcel.
 */
package com.lorritor.component;

import android.os.Parcel;
import android.os.Parcelable;

import com.lorritor.util.BitmapUtil;

/**
 * base64
 */
public class CompareItemBase64 extends CompareItem implements Parcelable {


    public CompareItemBase64(String source, String sourceType, String imgType) {
        super(source, sourceType, imgType);
    }

    public CompareItemBase64(String source){
        // The raw string first reaches the superclass, then source is replaced by
        // BitmapUtil.compressBase64(source, 450, 450), so only the compressed result is kept.
        super(source, "2", "1");
        super.source = BitmapUtil.compressBase64(source, 450, 450);
    }

    @Override
    public String getValue() {
        return null;
    }



    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.source);
        dest.writeString(this.sourceType);
        dest.writeString(this.imgType);
    }

    protected CompareItemBase64(Parcel in) {
        // Reads the three strings in the same order writeToParcel writes them; compression is not
        // run again, so the restored source is the already compressed string.
        this.source = in.readString();
        this.sourceType = in.readString();
        this.imgType = in.readString();
    }

    public static final Parcelable.Creator<CompareItemBase64> CREATOR = new Parcelable.Creator<CompareItemBase64>() {
        @Override
        public CompareItemBase64 createFromParcel(Parcel source) {
            return new CompareItemBase64(source);
        }

        @Override
        public CompareItemBase64[] newArray(int size) {
            return new CompareItemBase64[size];
        }
    };
}
