/*
 * Confirm step of the auth chain carrying the identity number and name, a flag for showing the
 * number, and a callback URL. It can be parcelled to pass between Android components; the parcel
 * holds only these four fields, in a fixed order.
 */
package com.lorritor.component;

import android.os.Parcel;
import android.os.Parcelable;

import com.lorritor.api.AuthBuilder;

public class ConfirmComponent extends AuthComponent implements Parcelable {

    private String notify_url;
    private String idNumber;
    private String idName;

    @Override
    public int getAuthOp() {
        return AuthBuilder.OPTION_CONFIRM;
    }

    @Override
    public boolean useable() {
        return true;
    }

    public String getIdNumber() {
        return idNumber;
    }

    public void setIdNumber(String idNumber) {
        this.idNumber = idNumber;
    }

    public String getIdName() {
        return idName;
    }

    public void setIdName(String idName) {
        this.idName = idName;
    }

    /**
     * showIdNumber(boolean) and setShowIdNumber both write this flag; it is false after the
     * no-argument constructor.
     */
    public boolean isShowIdNumber() {
        return showIdNumber;
    }

    public void showIdNumber(boolean showIdNumber) {
        this.showIdNumber = showIdNumber;
    }

    private boolean showIdNumber;

    public ConfirmComponent() {
    }

    public void setShowIdNumber(boolean showIdNumber) {
        this.showIdNumber = showIdNumber;
    }

    @Override
    public String getNotifyUrl() {
        return notify_url;
    }

    /**
     * Returns the same notify_url as getNotifyUrl; setNotifUrl is the only setter for that field
     * and returns this for chaining.
     */
    public String getNotifUrl() {
        return notify_url;
    }

    public ConfirmComponent setNotifUrl(String notify_url) {
        this.notify_url = notify_url;
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order idNumber, idName, flag, notify_url must match the Parcel constructor. The next
        // link is not written, so a restored component has no next and isFirs is true.
        dest.writeString(this.idNumber);
        dest.writeString(this.idName);
        dest.writeByte(this.showIdNumber ? (byte) 1 : (byte) 0);
        dest.writeString(this.notify_url);
    }

    protected ConfirmComponent(Parcel in) {
        this.idNumber = in.readString();
        this.idName = in.readString();
        // Any nonzero byte reads as true, matching the 1 or 0 written for showIdNumber.
        this.showIdNumber = in.readByte() != 0;
        this.notify_url = in.readString();
    }

    public static final Creator<ConfirmComponent> CREATOR = new Creator<ConfirmComponent>() {
        @Override
        public ConfirmComponent createFromParcel(Parcel source) {
            return new ConfirmComponent(source);
        }

        @Override
        public ConfirmComponent[] newArray(int size) {
            return new ConfirmComponent[size];
        }
    };
}
