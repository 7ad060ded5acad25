/*
 * Tests manual card capture. With AuthBuilder.ISMANUALOCR set, the photo button on the card screen
 * opens CameraPortraitActivity, and the picture taken there comes back to SuperActivity as an
 * activity result. photograph() runs that round trip for one side: it pauses and stops the flow,
 * builds the camera activity, has ShadowPictureCamera return a drawn card, taps capture and
 * confirm, then restarts the flow and delivers the result. The test checks that a tap right after
 * the screen opens starts nothing, that the front upload carries a separate portrait, and that
 * both sides end in op 0.
 */
package com.lorritor.ui;

import static com.lorritor.testing.Device.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.lorritor.R;
import com.lorritor.api.AuthBuilder;
import com.lorritor.component.OCRComponent;
import com.lorritor.testing.Device;
import com.lorritor.testing.Results;
import com.lorritor.testing.ServerTest;

import java.time.Duration;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import stubs.Frames;
import stubs.ShadowPictureCamera;

/** The photo button takes each side's picture in CameraPortraitActivity, and the card is recognised. */
@RunWith(RobolectricTestRunner.class)
// the photo screen crops with a rotating Matrix, which only native graphics carry out
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ManualPhotoTest extends ServerTest {

    @After
    public void clearScene() {
        // scene is static, so it is cleared here to keep one test's picture from reaching the
        // next.
        ShadowPictureCamera.scene = null;
    }

    /** Takes the side's picture through the photo button and hands it back to the card screen. */
    private static void photograph(ActivityController<SuperActivity> flow, OcrFragment fragment, boolean front) {
        SuperActivity activity = flow.get();
        TextView photoButton = fragment.getView().findViewById(R.id.photo_btn);
        photoButton.performClick();
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(CameraPortraitActivity.class.getName(), request.getComponent().getClassName());
        // The flow is paused and stopped as if the camera activity covered it; restart and resume
        // below match its return.
        flow.pause().stop();

        CameraPortraitActivity camera = Robolectric.buildActivity(CameraPortraitActivity.class, request).setup().get();
        // The preview must have a created surface before the capture button can take a picture.
        Device.createSurface(Device.surfaceIn(camera.findViewById(R.id.preview)));
        // ShadowPictureCamera returns this W by H card as the taken picture. 170 is the same value
        // that gives readable cards in the OCR tests, where 50 gives the too-dark tip.
        ShadowPictureCamera.scene = Frames.card(Screens.W, Screens.H, 170, front);
        ShadowPictureCamera.sceneWidth = Screens.W;
        ShadowPictureCamera.sceneHeight = Screens.H;
        camera.findViewById(R.id.takepicture).performClick();
        // the buttons slide apart before they take taps
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        camera.findViewById(R.id.ok_takepicture).performClick();
        // Confirming the picture finishes the camera activity with its result set.
        assertEquals(true, camera.isFinishing());
        flow.restart();
        // The camera's result code and intent are delivered against the same intent that started
        // it.
        shadowOf(activity).receiveResult(request, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        flow.resume();
    }

    @Test
    public void photographedSidesAreRecognised() throws Exception {
        Device.phone(true);
        // Turns on manual-photo mode for the card screen; the flag is static.
        AuthBuilder.ISMANUALOCR = true;
        Results results = new Results();
        ActivityController<SuperActivity> flow = Device.startFlow(results, new OCRComponent());
        SuperActivity activity = flow.get();
        OcrFragment fragment = Screens.openCardCamera(activity);

        TextView photoButton = fragment.getView().findViewById(R.id.photo_btn);
        photoButton.performClick();
        assertNull(shadowOf(activity).peekNextStartedActivity());

        photograph(flow, fragment, true);
        TextView tips = fragment.getView().findViewById(R.id.tv_front_back_tips);
        // The tip changing to the back-side prompt shows that the front was accepted.
        waitUntil(() -> tips.getText().toString().equals(fragment.getString(R.string.super_take_back)));
        JSONObject front = server.lastRequests.get("idcard_front_photo_ocr").getJSONObject("body");
        // the face finder cut the portrait out of the photo
        assertFalse(Arrays.equals(server.files.get(front.getString("idcard_front_photo")),
                server.files.get(front.getString("idcard_portrait_photo"))));

        photograph(flow, fragment, false);
        waitUntil(() -> !results.ops.isEmpty());
        // Without mosaicIdNumber, op 0 reports the full id number once the back upload has been
        // made.
        assertEquals(true, server.lastRequests.containsKey("idcard_back_photo_ocr"));
        assertEquals(Integer.valueOf(0), results.ops.get(0));
        JSONObject card = new JSONObject(results.results.get(0));
        assertEquals("true", card.getString("success"));
        assertEquals("110101199003071233", card.getString("id_number"));
    }
}
