/*
 * Configures the video step. video_text holds the video text and notify_url the callback address,
 * and getAuthOp reports AuthBuilder.OPTION_VIDEO. useable is true only when video_text is
 * non-empty, so setVideoText must be called before the component counts as usable. The two strings
 * are parcelled and read back in the same order.
 */
package com.lorritor.component;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.lorritor.api.AuthBuilder;

public class VedioComponent extends AuthComponent implements Parcelable {
    String video_text;

    String notify_url;

    @Override
    public int getAuthOp() {
        return AuthBuilder.OPTION_VIDEO;
    }

    @Override
    public boolean useable() {
        // A null or "" text makes the component unusable.
        return !TextUtils.isEmpty(video_text);
    }

    public VedioComponent() {
    }

    public String getVideoText() {
        return video_text;
    }

    public VedioComponent setVideoText(String videoText) {
        this.video_text = videoText;
        return this;
    }

    @Override
    public String getNotifyUrl() {
        return notify_url;
    }

    public VedioComponent setNotifyUrl(String notify_url) {
        this.notify_url = notify_url;
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the VedioComponent(Parcel) constructor: video_text first,
        // then notify_url.
        dest.writeString(this.video_text);
        dest.writeString(this.notify_url);
    }

    protected VedioComponent(Parcel in) {
        this.video_text = in.readString();
        this.notify_url = in.readString();
    }

    public static final Creator<VedioComponent> CREATOR = new Creator<VedioComponent>() {
        @Override
        public VedioComponent createFromParcel(Parcel source) {
            return new VedioComponent(source);
        }

        @Override
        public VedioComponent[] newArray(int size) {
            return new VedioComponent[size];
        }
    };
}
