/*
 * Runs identity verification and picture comparison through AuthBuilder directly, with no flow
 * screens, against the test server that ServerTest provides. Each check builds an AuthBuilder,
 * calls idcardVerify or picCompare with a RecordingView, and pumps the main looper with waitUntil
 * until a result arrives. It then parses the first result as JSON and asserts on success, error
 * codes and scores.
 */
package com.lorritor.api;

import static com.lorritor.testing.Device.caller;
import static com.lorritor.testing.Device.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;

import com.lorritor.component.CompareComponent;
import com.lorritor.component.CompareItemFactory;
import com.lorritor.component.CompareItemSession;
import com.lorritor.testing.ServerTest;
import com.lorritor.util.BitmapUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Verify and compare without the screens. */
@RunWith(RobolectricTestRunner.class)
public class StandaloneChecksTest extends ServerTest {

    /**
     * The listener is null, so the result is read from the RecordingView rather than a callback.
     */
    private JSONObject verify(String name, String number) throws Exception {
        Activity caller = caller();
        RecordingView view = new RecordingView();
        new AuthBuilder("order-6", "pub-key", "20260101", "sign", null)
                .idcardVerify(view, caller, name, number, true);
        // Results come through the main looper, so waiting means idling it; waitUntil fails after
        // 60 s with no result.
        waitUntil(() -> !view.results.isEmpty());
        assertEquals(AuthBuilder.OPTION_VERIFY, view.lastCode);
        // The view must receive its result on the main thread.
        assertTrue(view.onMainThread);
        return new JSONObject(view.results.get(0));
    }

    @Test
    public void verifyKnownAndUnknownPeople() throws Exception {
        // The first number is expected to be known to the test server, which answers verify_status
        // 1 with a photo; the second is expected to fail with error code 500001.
        JSONObject known = verify("李秀英", "31010419851215432X");
        assertEquals("true", known.getString("success"));
        assertEquals("1", known.getString("verify_status"));
        assertTrue(known.getString("grid_photo").length() > 0);

        JSONObject unknown = verify("李秀英", "110101199003071233");
        assertEquals("false", unknown.getString("success"));
        assertEquals("500001", unknown.getString("errorcode"));
    }

    /**
     * A 40x40 image of one colour, so images differ only in colour.
     */
    private static Bitmap solid(int color) {
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    private JSONObject compare(CompareComponent component) throws Exception {
        RecordingView view = new RecordingView();
        new AuthBuilder("order-9", "pub-key", "20260101", "sign", null).picCompare(view, caller(), component);
        waitUntil(() -> !view.results.isEmpty());
        assertEquals(AuthBuilder.OPTION_COMPARE, view.lastCode);
        return new JSONObject(view.results.get(0));
    }

    @Test
    public void compareBase64AndUrlItems() throws Exception {
        // The same grey bitmap is sent as base64 and served as a file, so both items hold
        // identical pixels and the score must exceed 99.
        String grey = BitmapUtil.bitmap2Base64(solid(0xFF808080));
        // The served file is the decoded bytes of that base64, so the URL item fetches exactly
        // what the base64 item holds.
        server.files.put("same.jpg", android.util.Base64.decode(grey, android.util.Base64.DEFAULT));

        JSONObject same = compare(new CompareComponent()
                .setCompareItemA(CompareItemFactory.getCompareItemByBase64(grey))
                .setCompareItemB(CompareItemFactory.getCompareItemByUrl(server.fileUrl("same.jpg"))));
        assertEquals("true", same.getString("success"));
        assertTrue(Double.parseDouble(same.getString("score")) > 99);

        // White against black, one given as a Bitmap and one as base64, must score under 10.
        JSONObject different = compare(new CompareComponent()
                .setCompareItemA(CompareItemFactory.getCompareItemByBitmap(solid(0xFFFFFFFF)))
                .setCompareItemB(CompareItemFactory.getCompareItemByBase64(BitmapUtil.bitmap2Base64(solid(0xFF000000)))));
        assertTrue(Double.parseDouble(different.getString("score")) < 10);

        // A session id the server does not know must fail, and the result must carry no score
        // field.
        JSONObject missing = compare(new CompareComponent()
                .setCompareItemA(CompareItemFactory.getCompareItemByBase64(grey))
                .setCompareItemB(CompareItemFactory.getCompareItemBySessioId("no-such-session",
                        CompareItemSession.SessionType.PHOTO_LIVING)));
        assertEquals("false", missing.getString("success"));
        assertFalse(missing.has("score"));
    }
}
