/*
 * Configures the liveness step of an authentication flow. Chained setters fill the voice, single,
 * safe-mode, notify URL and action-list options. getAuthOp reports AuthBuilder.OPTION_LIVENESS,
 * and useable always returns true, so the component is accepted with no setup at all. The object
 * moves between Android components as a Parcelable, and writeToParcel and the Parcel constructor
 * handle the six fields in the same fixed order.
 */
package com.lorritor.component;

import android.os.Parcel;
import android.os.Parcelable;

import com.lorritor.api.AuthBuilder;
import com.lorritor.util.FVSdk;

import java.util.ArrayList;

public class LivingComponent extends AuthComponent implements Parcelable {
    @Override
    public int getAuthOp() {
        return AuthBuilder.OPTION_LIVENESS;
    }

    @Override
    public boolean useable() {
        return true;
    }

    public boolean isVoiceEnable() {
        return isVoiceEnable;
    }

    /**
     * 设置是否需要语音播报
     * @param voiceEnable 是否需要播放语音 ,true or false
     */
    public LivingComponent setVoiceEnable(boolean voiceEnable) {
        isVoiceEnable = voiceEnable;
        return this;
    }

    /**
     * Public and writable directly as well as through setVoiceEnable; it defaults to false.
     */
    public boolean isVoiceEnable;
    private boolean isSingle;

    public boolean isSingle() {
        return isSingle;
    }

    /**
     * 设置是否需要自动识别成功或者失败
     */
    public LivingComponent setSingle(boolean single) {
        isSingle = single;
        return this;
    }

    @Override
    public String getNotifyUrl() {
        return notify_url;
    }

    public LivingComponent setNotifyUrl(String notify_url) {
        this.notify_url = notify_url;
        return this;
    }

    private String notify_url;

    /**
     * 返回安全模式
     */
    public FVSdk.FVSafeMode getFV_SAFE_MODE() {
        return FV_SAFE_MODE;
    }

    /**
     * 配置安全模式
     */

    public LivingComponent setFV_SAFE_MODE(FVSdk.FVSafeMode FV_SAFE_MODE) {
        this.FV_SAFE_MODE = FV_SAFE_MODE;
        return this;
    }

    /**
     * Defaults to FVSafeHighMode when no mode is set. It may be set to null, which writeToParcel
     * encodes as -1.
     */
    private FVSdk.FVSafeMode FV_SAFE_MODE = FVSdk.FVSafeMode.FVSafeHighMode;
    /**
     * livingTypeArray stays null and livingCount stays 0 until setLivingTypeArray is called.
     */
    private ArrayList<FVSdk.FVLivingType> livingTypeArray;
    private int livingCount;

    public LivingComponent() {
    }

    /**
     * 活体动作个数
     *
     * @return 数量
     */
    public int getLivingCount() {
        return livingCount;
    }

    /**
     * 活体动作集合
     *
     * @return 活体动作列表
     */
    public ArrayList<FVSdk.FVLivingType> getLivingTypeArray() {
        return livingTypeArray;
    }

    /**
     * 设置活体的信息，动作个数不超过列表长度
     *
     * @param livingTypeArray 活体动作集合，{@link FVSdk.FVLivingType}
     * @param livingCount     活体动作个数
     */
    public LivingComponent setLivingTypeArray(ArrayList<FVSdk.FVLivingType> livingTypeArray, int livingCount) {
        this.livingTypeArray = livingTypeArray;
        this.livingCount = livingCount;
        if (livingTypeArray != null && livingTypeArray.size() < livingCount)
            this.livingCount = livingTypeArray.size();
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order must match the read order in the Parcel constructor exactly, or every
        // later field is read from the wrong position.
        dest.writeList(this.livingTypeArray);
        dest.writeInt(this.livingCount);
        dest.writeByte(this.isVoiceEnable ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isSingle ? (byte) 1 : (byte) 0);
        // The enum is written as its ordinal, with -1 standing for a null mode.
        dest.writeInt(this.FV_SAFE_MODE == null ? -1 : this.FV_SAFE_MODE.ordinal());
        dest.writeString(this.notify_url);
    }

    protected LivingComponent(Parcel in) {
        // A fresh list is created before readList fills it, so livingTypeArray is a non-null list
        // after unparcelling.
        this.livingTypeArray = new ArrayList<FVSdk.FVLivingType>();
        in.readList(this.livingTypeArray, FVSdk.FVLivingType.class.getClassLoader());
        this.livingCount = in.readInt();
        this.isVoiceEnable = in.readByte() != 0;
        this.isSingle = in.readByte() != 0;
        int tmpFV_SAFE_MODE = in.readInt();
        // -1 maps back to null, and any other value indexes values(). The order of the FVSafeMode
        // constants must therefore be the same on the writing side and the reading side.
        this.FV_SAFE_MODE = tmpFV_SAFE_MODE == -1 ? null : FVSdk.FVSafeMode.values()[tmpFV_SAFE_MODE];
        this.notify_url = in.readString();
    }

    /**
     * Android's Parcelable contract requires this static CREATOR to rebuild instances through the
     * protected Parcel constructor.
     */
    public static final Creator<LivingComponent> CREATOR = new Creator<LivingComponent>() {
        @Override
        public LivingComponent createFromParcel(Parcel source) {
            return new LivingComponent(source);
        }

        @Override
        public LivingComponent[] newArray(int size) {
            return new LivingComponent[size];
        }
    };
}
