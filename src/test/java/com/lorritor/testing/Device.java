/*
 * Test helpers that set up a Robolectric device and drive a flow the way the calling app would.
 * phone registers two cameras, a recorder profile and, optionally, permissions. start and
 * startFlow build an AuthBuilder, start it from a caller activity and build SuperActivity from the
 * intent it sent. createSurface, surfaceIn and frame feed the camera screens, and waitUntil pumps
 * the main looper until a condition holds.
 */
package com.lorritor.testing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.lorritor.api.AuthBuilder;
import com.lorritor.component.AuthComponent;
import com.lorritor.ui.SuperActivity;

import java.time.Duration;
import java.time.Instant;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

/** Plays the device (cameras, permissions, surfaces) and the calling app's start of a flow. */
public class Device {
    public static final int PREVIEW_WIDTH = 640;
    public static final int PREVIEW_HEIGHT = 480;

    /** A phone with a back and a front camera and a recorder, whose user grants every permission asked for. */
    public static void phone(boolean grant) {
        // Camera ids 0 and 1 are back and front; orientations 90 and 270 are the turns the sensor
        // image needs to be upright.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        // the recorder's low-quality profile, as a device has one
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_LOW, ShadowCamcorderProfile.createProfile(30,
                CamcorderProfile.QUALITY_LOW, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                256000, 15, 320, 240, MediaRecorder.AudioEncoder.AAC, 12200, 8000, 1));
        // With grant false nothing is granted, so checkSelfPermission reports every permission as
        // denied.
        if (grant) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                    Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    /** The calling app starts a flow of these steps; returns the SuperActivity it opened. */
    public static SuperActivity start(com.lorritor.api.OnResultListener listener, AuthComponent... steps) {
        // Returns the activity already through setup, with the main looper idled.
        return startFlow(listener, steps).get();
    }

    /** As start, with the SuperActivity's lifecycle in the test's hands. */
    public static ActivityController<SuperActivity> startFlow(com.lorritor.api.OnResultListener listener, AuthComponent... steps) {
        Activity caller = caller();
        // nanoTime gives each flow started in one run its own order id.
        AuthBuilder builder = new AuthBuilder("order-" + System.nanoTime(), "pub-key", "20260101", "sign", listener);
        for (AuthComponent step : steps) {
            builder.addFollow(step);
        }
        // start only sends an intent from the caller and Robolectric does not launch it, so the
        // activity is built here from that recorded intent.
        builder.start(caller);
        ActivityController<SuperActivity> flow = Robolectric.buildActivity(SuperActivity.class,
                shadowOf(caller).getNextStartedActivity()).setup();
        // Runs whatever setup posted to the main looper before the test inspects the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return flow;
    }

    /** The system creates the surface, as it does once a SurfaceView is on screen. */
    public static void createSurface(SurfaceView view) {
        // Calls surfaceCreated on every registered callback by hand, because Robolectric does not
        // create surfaces itself; surfaceChanged is never sent.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }

    /** The first SurfaceView under root. */
    public static SurfaceView surfaceIn(View root) {
        // Depth-first in child order, so the first match wins; returns null when there is none.
        if (root instanceof SurfaceView) {
            return (SurfaceView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                SurfaceView found = surfaceIn(((ViewGroup) root).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The camera delivers a frame to its preview callback. */
    public static void frame(Camera camera, byte[] nv21) {
        // Passes the NV21 bytes to the preview callback set on that camera.
        shadowOf(camera).invokePreviewCallback(nv21);
    }

    /** Runs the main looper and its clock, as a device would, until the condition holds (60 s at most). */
    public static void waitUntil(BooleanSupplier condition) {
        // real time: System's clock is the device's here
        Instant end = Instant.now().plusSeconds(60);
        // Each round advances the looper clock by 10 ms and runs what is due, then checks; the
        // real sleep gives background threads time to post their results.
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            // Fails once 60 s of real time pass without the condition.
            assertTrue("timed out", Instant.now().isBefore(end));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait with an unchecked exception that wraps it.
                throw new RuntimeException(e);
            }
        }
    }

    /** An activity of the calling app. */
    public static Activity caller() {
        // A new activity on each call, so intents it starts are recorded by its own shadow.
        return Robolectric.buildActivity(Activity.class).setup().get();
    }
}
