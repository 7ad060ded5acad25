package com.lorritor.ui;

import static com.lorritor.testing.Device.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.lorritor.R;
import com.lorritor.component.OCRComponent;
import com.lorritor.testing.Device;
import com.lorritor.testing.Results;
import com.lorritor.testing.ServerTest;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Frames;

/** Job 2: the OCR step finds both sides of the card in preview frames and reports op 0. */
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
        SuperActivity activity = Device.start(flow, new OCRComponent().mosaicIdNumber(true));
        fragment = Screens.openCardCamera(activity);
    }

    private void show(byte[] frame, java.util.function.BooleanSupplier until) {
        Screens.show(fragment, frame, until);
    }

    @Test
    public void frontThenBackReportsTheCard() throws Exception {
        Screens.scanFront(fragment);
        show(Frames.card(W, H, 170, false), () -> !ops.isEmpty());
        assertEquals(Integer.valueOf(0), ops.get(0));
        JSONObject card = new JSONObject(results.get(0));
        assertEquals("张三丰", card.getString("id_name"));
        assertEquals("1101**********1233", card.getString("id_number")); // hidden, as mosaicIdNumber asks
        assertEquals("北京市公安局东城分局", card.getString("issuing_authority"));
        assertEquals("2015.06.01-2035.06.01", card.getString("validity_period"));
    }

    @Test
    public void aDarkCardShowsTheTip() {
        TextView tip = fragment.getView().findViewById(R.id.tv_tip_long_time);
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
        waitUntil(() -> tip.getText().toString().equals("请扫描身份证国徽面"));
        assertTrue(ops.isEmpty());
        show(Frames.card(W, H, 170, false), () -> !ops.isEmpty());
        assertEquals("true", new JSONObject(results.get(0)).getString("success"));
    }
}
