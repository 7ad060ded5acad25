/*
 * Photo item that refers to an SDK session instead of carrying image data: sourceType is "0" and
 * imgType encodes which session photo is meant. Like the other items it is Parcelable via its
 * three strings.
 */
package com.lorritor.component;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * session
 */
public class CompareItemSession extends CompareItem implements Parcelable {

    public enum SessionType{
        PHOTO_IDENTIFICATION,PHOTO_LIVING,PHOTO_VIDEO
    }

    public CompareItemSession(String source, String sourceType, String imgType) {
        super(source, sourceType, imgType);
    }

    /**
     * 源为当前 session
     * @param sessionType
     */
    public CompareItemSession(SessionType sessionType){
        // imgType is the enum ordinal as text: PHOTO_IDENTIFICATION gives "0", PHOTO_LIVING "1",
        // PHOTO_VIDEO "2", so reordering the enum constants changes what is sent.
        super(null,"0",String.valueOf(sessionType.ordinal()));
    }

    /**
     * 源为历史 session
     */
    public CompareItemSession(String source ,SessionType sessionType){
        // Same codes as above but with a stored session id as source, while the constructor above
        // leaves source null for the current session.
        super(source,"0",String.valueOf(sessionType.ordinal()));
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

    protected CompareItemSession(Parcel in) {
        this.source = in.readString();
        this.sourceType = in.readString();
        this.imgType = in.readString();
    }

    public static final Parcelable.Creator<CompareItemSession> CREATOR = new Parcelable.Creator<CompareItemSession>() {
        @Override
        public CompareItemSession createFromParcel(Parcel source) {
            return new CompareItemSession(source);
        }

        @Override
        public CompareItemSession[] newArray(int size) {
            return new CompareItemSession[size];
        }
    };
}
