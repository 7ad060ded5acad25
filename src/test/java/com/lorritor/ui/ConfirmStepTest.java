/*
 * Tests the confirm page shown after OCR when showConfirm is on, followed by a verify step. Each
 * test begins on the confirm fragment with no results yet, and the name entered decides the path.
 * The scanned name goes straight on; an edited valid name is first sent as update_ocr_info; a name
 * that cannot be sent keeps the page open; an invalid name is refused with a toast. Op 0 carries
 * the confirmed name and op 1 the verify outcome.
 */
package com.lorritor.ui;

import static com.lorritor.testing.Device.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.lorritor.R;
import com.lorritor.api.AuthBuilder;
import com.lorritor.component.OCRComponent;
import com.lorritor.component.VerifyComponent;
import com.lorritor.testing.Device;
import com.lorritor.testing.Results;
import com.lorritor.testing.ServerTest;
import com.lorritor.util.Constants;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The confirm page after the OCR step, then the flow goes on to verify. */
@RunWith(RobolectricTestRunner.class)
public class ConfirmStepTest extends ServerTest {
    private final Results flow = new Results();
    private final List<Integer> ops = flow.ops;
    private final List<String> results = flow.results;
    private SuperActivity activity;
    private ConfirmFragment confirm;

    @Before
    public void scanTheCard() {
        Device.phone(true);
        activity = Device.start(flow, new OCRComponent().showConfirm(true), new VerifyComponent());
        Screens.scanCard(activity);
        confirm = (ConfirmFragment) Screens.current(activity);
        // Scanning alone reports nothing, because op 0 waits for the user to confirm.
        assertTrue(ops.isEmpty());
    }

    private void confirmName(String name) {
        Screens.confirmName(activity, name);
    }

    @Test
    public void theSameNameConfirmsAndTheFlowGoesOn() throws Exception {
        // The id number is shown masked on the page, with only the first four and last two digits
        // visible.
        assertEquals("1101************33", ((TextView) confirm.getView().findViewById(R.id.tv_id)).getText().toString());
        confirmName("张三丰");
        waitUntil(() -> ops.size() == 2);
        assertEquals(Integer.valueOf(0), ops.get(0));
        assertEquals("张三丰", new JSONObject(results.get(0)).getString("id_name"));
        assertEquals(Integer.valueOf(1), ops.get(1));
        assertEquals("true", new JSONObject(results.get(1)).getString("success"));
        // An unchanged name skips the update_ocr_info request entirely.
        assertTrue(!server.lastRequests.containsKey("update_ocr_info"));
    }

    @Test
    public void anEditedNameIsSentToTheServer() throws Exception {
        confirmName("张三");
        waitUntil(() -> ops.size() == 2);
        // The edited name reaches the server in update_ocr_info and also replaces the name
        // reported with op 0.
        assertEquals("张三", server.lastRequests.get("update_ocr_info").getJSONObject("body").getString("id_name"));
        assertEquals("张三", new JSONObject(results.get(0)).getString("id_name"));
        // the server now holds the edited name, which is not the registered one
        assertEquals("false", new JSONObject(results.get(1)).getString("success"));
    }

    @Test
    public void anEditedNameThatCannotBeSentCanBeSentAgain() {
        // the server can't be reached: nothing listens there
        Constants.BASE_URL = "http://127.0.0.1:9/";
        confirmName("张三");
        // waitUntil polls until the failure toast text appears.
        waitUntil(() -> "网络异常,请重试".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(Screens.current(activity) == confirm);
        // After a failed update, AuthBuilder.ID_NAME does not hold the edit and the page stays, so
        // the user can submit again.
        assertNotEquals("张三", AuthBuilder.ID_NAME);
        assertTrue(ops.isEmpty());
    }

    @Test
    public void anInvalidNameShowsTheToastAndStays() {
        // A Latin-letter name fails validation before any request is made, so the toast is already
        // there without waiting.
        confirmName("Tom");
        assertEquals(activity.getString(R.string.super_invalid_id_name_input), ShadowToast.getTextOfLatestToast());
        assertTrue(Screens.current(activity) == confirm);
        assertTrue(ops.isEmpty());
    }
}
