/*
 * Drives the library's screens from Robolectric tests the way a user would: it finds the fragment
 * in the R.id.host container, brings up camera surfaces through Device, and feeds painted frames
 * from Frames until a condition given by the caller holds. Card scanning has to run
 * openCardCamera, then scanFront, then scanBack, because scanFront waits for the back-side tip and
 * scanBack waits for the fragment to be replaced or the activity to finish. The liveness and video
 * steps first wait for their fragment to become current, then create a surface, tap a button and
 * repeat frames inside Device.waitUntil.
 */
package com.lorritor.ui;

import static com.lorritor.testing.Device.waitUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Environment;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceView;
import android.widget.EditText;
import android.widget.TextView;

import com.lorritor.R;
import com.lorritor.testing.Device;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.util.ReflectionHelpers;

import stubs.Frames;

/** Plays the user in front of the library's screens. */
public class Screens {
    /**
     * W and H are the frame width and height for every frame painted here. A portrait image made
     * from such a frame is therefore H wide and W high.
     */
    public static final int W = Device.PREVIEW_WIDTH;
    public static final int H = Device.PREVIEW_HEIGHT;

    /**
     * Gives null when the host holds no fragment; one test relies on this after a flow has ended.
     */
    public static Fragment current(SuperActivity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.host);
    }

    /** The card screen's surface comes up and the back camera opens. */
    public static OcrFragment openCardCamera(SuperActivity activity) {
        // Casts without waiting, so the card screen must already be the current fragment when this
        // is called. Any other fragment throws ClassCastException.
        OcrFragment fragment = (OcrFragment) current(activity);
        Device.createSurface(Device.surfaceIn(fragment.getView().findViewById(R.id.preview)));
        return fragment;
    }

    /** Holds the frame in front of the card screen's camera until the condition holds. */
    public static void show(OcrFragment fragment, byte[] frame, BooleanSupplier until) {
        // On every poll the same frame is delivered again before the condition is checked, so the
        // fragment keeps receiving the picture for as long as the condition is false.
        // fragment.camera is read anew on each poll.
        waitUntil(() -> {
            Device.frame(fragment.camera, frame);
            return until.getAsBoolean();
        });
    }

    /** Holds the card's front up until the screen asks for the back. */
    public static void scanFront(OcrFragment fragment) {
        // The tip view is looked up once and read on every poll. The front is done when its text
        // equals super_take_back. The card is painted at luma 170 on a table at 50 (170 - 120).
        TextView tips = fragment.getView().findViewById(R.id.tv_front_back_tips);
        show(fragment, Frames.card(W, H, 170, true),
                () -> tips.getText().toString().equals(fragment.getString(R.string.super_take_back)));
    }

    /** Holds the back up until the card screen has handed its result on. */
    public static void scanBack(SuperActivity activity, OcrFragment fragment) {
        // This condition covers both a following step replacing the fragment and a one-step flow
        // that ends.
        show(fragment, Frames.card(W, H, 170, false), () -> current(activity) != fragment || activity.isFinishing());
    }

    /** Scans both sides of the card on the flow's card screen. */
    public static void scanCard(SuperActivity activity) {
        // The order matters: scanFront returns only once the screen asks for the back, and only
        // then does scanBack show the back side.
        OcrFragment fragment = openCardCamera(activity);
        scanFront(fragment);
        scanBack(activity, fragment);
    }

    /** Once the liveness screen shows, its surface comes up and the front camera opens. */
    public static LivenessFragment openFaceCamera(SuperActivity activity) {
        // Unlike openCardCamera, this waits before casting, because the liveness screen may only
        // appear after an earlier step.
        waitUntil(() -> current(activity) instanceof LivenessFragment);
        LivenessFragment fragment = (LivenessFragment) current(activity);
        Device.createSurface((SurfaceView) fragment.getView().findViewById(R.id.surface));
        return fragment;
    }

    /** A frontal face: what the user shows while no action is asked for. */
    public static byte[] face() {
        return Frames.face(W, H, 0, false, false);
    }

    /** The user does what the prompt on the liveness screen asks. */
    public static Function<LivenessFragment, byte[]> followingPrompts() {
        // A one-element array lets the lambda count shake prompts. Each call of followingPrompts
        // starts its own count at 0, so a shake alternates left then right: count 0 gives -0.2, 1
        // gives 0.2, 2 gives -0.2.
        int[] shakes = {0};
        return fragment -> {
            // The prompt is read anew for every frame, so the answer follows the screen when its
            // prompt changes. Text that matches none of the five prompts gets the plain frontal
            // face.
            String tip = ((TextView) fragment.getView().findViewById(R.id.tv_tip)).getText().toString();
            if (tip.equals(fragment.getString(R.string.super_face_blink))) {
                return Frames.face(W, H, 0, true, false);
            } else if (tip.equals(fragment.getString(R.string.super_face_smile))) {
                return Frames.face(W, H, 0, false, true);
            } else if (tip.equals(fragment.getString(R.string.super_face_left))) {
                // A shift of ±0.2 moves the face a fifth of the portrait width to the left or
                // right.
                return Frames.face(W, H, -0.2f, false, false);
            } else if (tip.equals(fragment.getString(R.string.super_face_right))) {
                return Frames.face(W, H, 0.2f, false, false);
            } else if (tip.equals(fragment.getString(R.string.super_shake))) {
                return Frames.face(W, H, shakes[0]++ % 2 == 0 ? -0.2f : 0.2f, false, false);
            }
            return face();
        };
    }

    /**
     * Taps start, then stands in front of the front camera, showing what the user gives for the
     * screen, frame by frame, stepMs of the device's time apart, until the condition holds.
     */
    public static void doLiveness(LivenessFragment fragment, Function<LivenessFragment, byte[]> user,
                                  long stepMs, BooleanSupplier until) {
        fragment.getView().findViewById(R.id.tv_start).performClick();
        // The camera is read by reflection from the private mCamera field, and only after start
        // has been tapped.
        Camera camera = ReflectionHelpers.getField(fragment, "mCamera");
        Device.waitUntil(() -> {
            // Checking first means no frame is sent and no device time passes once the condition
            // already holds.
            if (until.getAsBoolean()) {
                return true;
            }
            Device.frame(camera, user.apply(fragment));
            // Runs main-looper tasks due within the next stepMs, so the screen's timed work
            // advances between frames. For example, ten frames at 100 ms move the device clock by
            // one second.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs));
            return until.getAsBoolean();
        });
    }

    /** Where the video screen's recorder writes. */
    public static File videoFile() {
        // The path is built anew on each call. recordVideo uses it both to register frames and to
        // write the file, and tests read the file from it.
        return new File(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "MyCameraApp"), "VIDEO.mp4");
    }

    /**
     * On the video screen: opens the front camera, taps record, reads the text for the recording's
     * time while the recorder writes the video and its frames (each 0.5 s, the given picture),
     * and waits until the screen has looked for a face in them.
     */
    public static ProofVideoFragment recordVideo(SuperActivity activity, byte[] frame, BooleanSupplier until) {
        waitUntil(() -> current(activity) instanceof ProofVideoFragment);
        ProofVideoFragment fragment = (ProofVideoFragment) current(activity);
        Device.createSurface((SurfaceView) fragment.getView().findViewById(R.id.video_view));
        fragment.getView().findViewById(R.id.tv_record).performClick();
        // The frame is turned to portrait before becoming the bitmap the retriever hands out.
        Bitmap picture = Frames.portrait(frame, W, H).toBitmap(null);
        String path = videoFile().getPath();
        // Times are in microseconds, so this registers 20 frames for this path, one every 0.5 s
        // from 0.5 s to 10 s.
        for (long time = 500000; time <= 10000000; time += 500000) {
            ShadowMediaMetadataRetriever.addFrame(path, time, picture);
        }
        waitUntil(() -> {
            // length() is 0 for both a missing and an empty file, so the file is filled whenever
            // it lacks content and is left alone once written. Its bytes are UTF-8 text containing
            // the super_video_read_tip string.
            if (videoFile().length() == 0) {
                try (FileOutputStream out = new FileOutputStream(videoFile())) {
                    out.write(("video of " + activity.getString(R.string.super_video_read_tip)).getBytes("UTF-8"));
                } catch (IOException e) {
                    // The IOException is rethrown unchecked because a BooleanSupplier cannot throw
                    // checked exceptions.
                    throw new RuntimeException(e);
                }
            }
            return until.getAsBoolean();
        });
        return fragment;
    }

    /** On the confirm page: enters the name and taps next. */
    public static void confirmName(SuperActivity activity, String name) {
        // Casts directly, so this must be called only while the confirm page is current.
        ConfirmFragment confirm = (ConfirmFragment) current(activity);
        ((EditText) confirm.getView().findViewById(R.id.et_name)).setText(name);
        confirm.getView().findViewById(R.id.tv_next).performClick();
    }

    /** Once the video screen offers the upload, taps it. */
    public static void uploadVideo(ProofVideoFragment fragment) {
        TextView record = fragment.getView().findViewById(R.id.tv_record);
        // The record button doubles as the upload button: the wait ends when its text becomes
        // super_upload, and the same view is then clicked.
        waitUntil(() -> fragment.getString(R.string.super_upload).equals(record.getText().toString()));
        record.performClick();
    }
}
