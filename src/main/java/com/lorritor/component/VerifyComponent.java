/*
 * Carries the name and ID number for the two-factor identity check, together with a verify_type
 * flag string and a notify URL. setNameAndNumber validates both values through IDCard before
 * storing them. On failure it throws FormatException and leaves the earlier values in place.
 * useable accepts the component when both values are set, or when AuthBuilder.PACKAGE_SESSION_ID
 * is non-empty. getAuthOp reports AuthBuilder.OPTION_VERIFY, and the four strings are parcelled in
 * a fixed order.
 */
package com.lorritor.component;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.lorritor.api.AuthBuilder;
import com.lorritor.api.FormatException;
import com.lorritor.util.IDCard;

/**
 * <b>身份证二要素</b>
 * <p>
 */

public class VerifyComponent extends AuthComponent implements Parcelable {
    @Override
    public int getAuthOp() {
        return AuthBuilder.OPTION_VERIFY;
    }

    @Override
    public boolean useable() {
        // The static session id is enough on its own: with an empty name but a non-empty
        // PACKAGE_SESSION_ID, this still returns true.
        boolean nameack = !TextUtils.isEmpty(idName);
        boolean idNumberAck = !TextUtils.isEmpty(idNumber);
        if ((nameack && idNumberAck) || !TextUtils.isEmpty(AuthBuilder.PACKAGE_SESSION_ID))
            return true;
        return false;
    }

    public String getIdName() {
        return this.idName;
    }

    String idName;
    String idNumber;
    /**
     * Starts as "1". needGridPhoto sets it to "1" for true and "0" for false.
     */
    String verify_type = "1";

    /**
     * The name is checked first. An idNumber containing the asterisk run skips IDCard.isValidate.
     * Both fields are assigned only after both checks pass.
     */
    public VerifyComponent setNameAndNumber(String idName, String idNumber)
            throws FormatException {
        if (!IDCard.isChinaName(idName))
            throw new FormatException("name formatException error ");
        if (!idNumber.contains("**********") && !IDCard.isValidate(idNumber))
            throw new FormatException("idNumber formatException error ");
        this.idName = idName;
        this.idNumber = idNumber;
        return this;
    }

    public String getIdNumber() {
        return this.idNumber;
    }

    String notify_url;

    public String getVerifyType() {
        return verify_type;
    }

    /**
     * 是否需要返回宫格照
     *
     * @param isNeed true 需要 false 不需要
     */
    public VerifyComponent needGridPhoto(boolean isNeed) {
        if (isNeed)
            verify_type = "1";
        else
            verify_type = "0";
        return this;
    }

    @Override
    public String getNotifyUrl() {
        return notify_url;
    }

    public VerifyComponent setNotifyUrl(String notify_url) {
        this.notify_url = notify_url;
        return this;
    }

    public VerifyComponent() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.idName);
        dest.writeString(this.idNumber);
        dest.writeString(this.verify_type);
        dest.writeString(this.notify_url);
    }

    /**
     * The read order must mirror writeToParcel: idName, idNumber, verify_type, notify_url.
     */
    protected VerifyComponent(Parcel in) {
        this.idName = in.readString();
        this.idNumber = in.readString();
        this.verify_type = in.readString();
        this.notify_url = in.readString();
    }

    public static final Creator<VerifyComponent> CREATOR = new Creator<VerifyComponent>() {
        @Override
        public VerifyComponent createFromParcel(Parcel source) {
            return new VerifyComponent(source);
        }

        @Override
        public VerifyComponent[] newArray(int size) {
            return new VerifyComponent[size];
        }
    };
}
