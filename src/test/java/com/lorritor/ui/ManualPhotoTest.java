package com.lorritor.ui;

import static com.lorritor.testing.Device.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.lorritor.R;
import com.lorritor.api.AuthBuilder;
import com.lorritor.component.OCRComponent;
import com.lorritor.testing.Device;
import com.lorritor.testing.ServerTest;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.Frames;
import stubs.ShadowPictureCamera;

/** Job 3: the photo button takes the card's picture in CameraPortraitActivity and uploads it. */
@RunWith(RobolectricTestRunner.class)
public class ManualPhotoTest extends ServerTest {

    @After
    public void clearScene() {
        ShadowPictureCamera.scene = null;
    }

    @Test
    public void aTakenPictureIsUploaded() {
        Device.phone(true);
        AuthBuilder.ISMANUALOCR = true;
        SuperActivity activity = Device.start((op, json) -> { }, new OCRComponent());
        OcrFragment fragment = Screens.openCardCamera(activity);

        TextView photoButton = fragment.getView().findViewById(R.id.photo_btn);
        photoButton.performClick();
        assertNull(shadowOf(activity).peekNextStartedActivity());
        photoButton.performClick();
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(CameraPortraitActivity.class.getName(), request.getComponent().getClassName());

        CameraPortraitActivity camera = Robolectric.buildActivity(CameraPortraitActivity.class, request).setup().get();
        Device.createSurface(Device.surfaceIn(camera.findViewById(R.id.preview)));
        ShadowPictureCamera.scene = Frames.card(Screens.W, Screens.H, 170, true);
        ShadowPictureCamera.sceneWidth = Screens.W;
        ShadowPictureCamera.sceneHeight = Screens.H;
        camera.findViewById(R.id.takepicture).performClick();
        // the buttons slide apart before they take taps
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        camera.findViewById(R.id.ok_takepicture).performClick();
        assertEquals(true, camera.isFinishing());

        Intent result = shadowOf(camera).getResultIntent();
        shadowOf(activity).receiveResult(request, shadowOf(camera).getResultCode(), result);
        waitUntil(() -> server.lastRequests.containsKey("idcard_front_photo_ocr"));
        assertEquals(2, server.files.size());
    }
}
