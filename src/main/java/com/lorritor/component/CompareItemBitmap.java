/*
 * Photo item built from an Android Bitmap, which is compressed and stored as a base64 string with
 * sourceType "2" and imgType "1"; it is Parcelable through its three string fields.
 */
package com.lorritor.component;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.lorritor.util.BitmapUtil;

/**
 * bitmap，以 base64 保存
 */
public class CompareItemBitmap extends CompareItem implements Parcelable {


    public CompareItemBitmap(String source, String sourceType, String imgType) {
        super(source, sourceType, imgType);
    }

    public CompareItemBitmap(Bitmap bitmap){
        // source starts as null and is only set after the bitmap is passed through compressBitMap
        // with 450, 450 and converted with bitmap2Base64.
        super(null, "2", "1");
        bitmap = BitmapUtil.compressBitMap(bitmap, 450, 450);
        super.source = BitmapUtil.bitmap2Base64(bitmap);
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

    protected CompareItemBitmap(Parcel in) {
        // Field order must match writeToParcel: source, sourceType, imgType; the Bitmap itself is
        // never parcelled, only its base64 text.
        this.source = in.readString();
        this.sourceType = in.readString();
        this.imgType = in.readString();
    }

    public static final Creator<CompareItemBitmap> CREATOR = new Creator<CompareItemBitmap>() {
        @Override
        public CompareItemBitmap createFromParcel(Parcel source) {
            return new CompareItemBitmap(source);
        }

        @Override
        public CompareItemBitmap[] newArray(int size) {
            return new CompareItemBitmap[size];
        }
    };
}
