package com.lorritor.ui;

import static com.lorritor.testing.Device.waitUntil;

import android.app.Fragment;
import android.widget.TextView;

import com.lorritor.R;
import com.lorritor.testing.Device;

import java.util.function.BooleanSupplier;

import stubs.Frames;

/** Plays the user in front of the library's screens. */
public class Screens {
    public static final int W = Device.PREVIEW_WIDTH;
    public static final int H = Device.PREVIEW_HEIGHT;

    public static Fragment current(SuperActivity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.host);
    }

    /** The card screen's surface comes up and the back camera opens. */
    public static OcrFragment openCardCamera(SuperActivity activity) {
        OcrFragment fragment = (OcrFragment) current(activity);
        Device.createSurface(Device.surfaceIn(fragment.getView().findViewById(R.id.preview)));
        return fragment;
    }

    /** Holds the frame in front of the card screen's camera until the condition holds. */
    public static void show(OcrFragment fragment, byte[] frame, BooleanSupplier until) {
        waitUntil(() -> {
            Device.frame(fragment.camera, frame);
            return until.getAsBoolean();
        });
    }

    /** Holds the card's front up until the screen asks for the back. */
    public static void scanFront(OcrFragment fragment) {
        TextView tips = fragment.getView().findViewById(R.id.tv_front_back_tips);
        show(fragment, Frames.card(W, H, 170, true),
                () -> tips.getText().toString().equals(fragment.getString(R.string.super_take_back)));
    }

    /** Holds the back up until the card screen has handed its result on. */
    public static void scanBack(SuperActivity activity, OcrFragment fragment) {
        show(fragment, Frames.card(W, H, 170, false), () -> current(activity) != fragment || activity.isFinishing());
    }

    /** Scans both sides of the card on the flow's card screen. */
    public static void scanCard(SuperActivity activity) {
        OcrFragment fragment = openCardCamera(activity);
        scanFront(fragment);
        scanBack(activity, fragment);
    }
}
