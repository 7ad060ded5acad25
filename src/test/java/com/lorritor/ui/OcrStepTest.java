/*
 * Tests the automatic card scan: card frames drawn by Frames are fed to the OcrFragment, which
 * finds the front, then the back, and reports op 0 with the card fields. Every test starts on an
 * open card camera with mosaicIdNumber on. Further tests check that a camera config from the
 * server reopens the camera, that the guide overlay dims the preview around a card-shaped area,
 * that a dark card only shows a tip, and that a failed back recognition lets the user scan again.
 */
package com.lorritor.ui;

import static com.lorritor.testing.Device.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorritor.R;
import com.lorritor.component.OCRComponent;
import com.lorritor.testing.Device;
import com.lorritor.testing.Results;
import com.lorritor.testing.ServerTest;
import com.lorritor.upload.IdCardUploader;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import stubs.Frames;

/** The OCR step finds both sides of the card in preview frames and reports op 0. */
@RunWith(RobolectricTestRunner.class)
public class OcrStepTest extends ServerTest {
    private static final int W = Screens.W;
    private static final int H = Screens.H;
    private final Results flow = new Results();
    private final List<Integer> ops = flow.ops;
    private final List<String> results = flow.results;
    private OcrFragment fragment;

    @Before
    public void openCardScreen() {
        Device.phone(true);
        // mosaicIdNumber(true) masks the middle of the reported id_number, so 110101199003071233
        // becomes 1101**********1233.
        SuperActivity activity = Device.start(flow, new OCRComponent().mosaicIdNumber(true));
        fragment = Screens.openCardCamera(activity);
    }

    private void show(byte[] frame, java.util.function.BooleanSupplier until) {
        Screens.show(fragment, frame, until);
    }

    @Test
    public void frontThenBackReportsTheCard() throws Exception {
        Screens.scanFront(fragment);
        // Passing false draws the back side, which completes the scan.
        show(Frames.card(W, H, 170, false), () -> !ops.isEmpty());
        assertEquals(Integer.valueOf(0), ops.get(0));
        JSONObject card = new JSONObject(results.get(0));
        assertEquals("张三丰", card.getString("id_name"));
        assertEquals("1101**********1233", card.getString("id_number")); // hidden, as mosaicIdNumber asks
        assertEquals("北京市公安局东城分局", card.getString("issuing_authority"));
        assertEquals("2015.06.01-2035.06.01", card.getString("validity_period"));
    }

    @Test
    public void aNewCameraConfigReopensTheRunningCamera() {
        // The current Camera is kept so a reopen shows up as a different instance.
        Camera before = fragment.camera;
        // the server has a camera size for this model, which the running preview doesn't use yet
        ShadowBuild.setModel("Pixel 7");
        IdCardUploader uploader = ReflectionHelpers.getField(fragment, "mUploader");
        // queryConfig asks the server again. waitUntil returns once fragment.camera is a new
        // object, and a front scan must still upload afterwards.
        uploader.queryConfig();
        waitUntil(() -> fragment.camera != before);
        Screens.scanFront(fragment);
        assertTrue(server.lastRequests.containsKey("idcard_front_photo_ocr"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // draws for real
    public void theGuideFrameDimsThePreviewAroundIt() {
        // Child 1 of the preview group is the overlay drawn above the camera surface.
        View overlay = ((ViewGroup) fragment.getView().findViewById(R.id.preview)).getChildAt(1);
        Bitmap drawn = Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888);
        overlay.draw(new Canvas(drawn));
        // the guide is a card's shape across the middle, a third of the way down
        int y = fragment.surfaceView.getHeight() / 3;
        // At x = 2, near the left edge, the pixel has alpha 0x66. At the centre of the same row
        // the alpha is lower, so the guide area is dimmed less than its surroundings.
        assertEquals(0x66, Color.alpha(drawn.getPixel(2, y)));
        assertTrue(Color.alpha(drawn.getPixel(overlay.getWidth() / 2, y)) < 0x66);
    }

    @Test
    public void aDarkCardShowsTheTip() {
        TextView tip = fragment.getView().findViewById(R.id.tv_tip_long_time);
        // A brightness of 50 instead of 170 brings up the too-dark tip, and no front upload is
        // made.
        show(Frames.card(W, H, 50, true), () -> tip.getVisibility() == View.VISIBLE
                && tip.getText().toString().equals(fragment.getString(R.string.super_to_dark)));
        assertFalse(server.lastRequests.containsKey("idcard_front_photo_ocr"));
    }

    @Test
    public void aFailedBackRecognitionRescans() throws Exception {
        Screens.scanFront(fragment);
        // the front shown again where the back is asked for
        show(Frames.card(W, H, 170, true), () -> server.lastRequests.containsKey("idcard_back_photo_ocr"));
        TextView tip = fragment.getView().findViewById(R.id.tv_tip_long_time);
        // Once the back request has been sent, the tip asks again for the back side and no result
        // is reported. A real back frame then succeeds.
        waitUntil(() -> tip.getText().toString().equals("请扫描身份证国徽面"));
        assertTrue(ops.isEmpty());
        show(Frames.card(W, H, 170, false), () -> !ops.isEmpty());
        assertEquals("true", new JSONObject(results.get(0)).getString("success"));
    }
}
