/*
 * Photo item pointing at an image by URL; the one-argument constructor fixes sourceType "1" and
 * imgType "1" and keeps the URL unchanged, with no compression step.
 */
package com.lorritor.component;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * url
 */
public class CompareItemUrl extends CompareItem implements Parcelable {


    public CompareItemUrl(String source, String sourceType, String imgType) {
        super(source, sourceType, imgType);
    }

    public CompareItemUrl(String source){
       super(source, "1", "1");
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
        // writeToParcel and the Parcel constructor must use the same order, source, sourceType,
        // imgType, or a restored item gets its fields swapped.
        dest.writeString(this.source);
        dest.writeString(this.sourceType);
        dest.writeString(this.imgType);
    }

    protected CompareItemUrl(Parcel in) {
        this.source = in.readString();
        this.sourceType = in.readString();
        this.imgType = in.readString();
    }

    public static final Creator<CompareItemUrl> CREATOR = new Creator<CompareItemUrl>() {
        @Override
        public CompareItemUrl createFromParcel(Parcel source) {
            return new CompareItemUrl(source);
        }

        @Override
        public CompareItemUrl[] newArray(int size) {
            return new CompareItemUrl[size];
        }
    };
}
