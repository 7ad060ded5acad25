/*
 * Runs a flow whose only step is the video proof, recording through Screens.recordVideo against
 * the test server. The first test registers a customer portrait with VideoParameter and waits for
 * the first upload. It then records a face and uploads, and checks op 6, success, the MD5 of the
 * recorded file and the text sent. The second test records a plain dark frame at videoLevel 0 and
 * expects the no-face dialog with no upload.
 */
package com.lorritor.ui;

import static com.lorritor.testing.Device.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;

import com.lorritor.R;
import com.lorritor.api.AuthBuilder;
import com.lorritor.api.VideoParameter;
import com.lorritor.component.VedioComponent;
import com.lorritor.testing.Device;
import com.lorritor.testing.Results;
import com.lorritor.testing.ServerTest;

import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.Frames;

/** The video proof. */
@RunWith(RobolectricTestRunner.class)
public class VideoStepTest extends ServerTest {
    private final Results flow = new Results();
    private final List<Integer> ops = flow.ops;
    private final List<String> results = flow.results;

    @After
    public void defaultVideoLevel() {
        AuthBuilder.videoLevel = 1;
    }

    private SuperActivity open() {
        Device.phone(true);
        VedioComponent component = new VedioComponent().setVideoText("我已知晓并同意本次认证");
        // Asserting useable before start makes a missing video text fail here rather than
        // somewhere inside the flow.
        assertTrue(component.useable());
        return Device.start(flow, component);
    }

    @Test
    public void aRecordingWithAFaceIsUploaded() throws Exception {
        // The customer picture is the same frontal face the recording later shows, turned to
        // portrait.
        Bitmap customer = Frames.portrait(Screens.face(), Screens.W, Screens.H).toBitmap(null);
        VideoParameter.getInstance(customer);
        SuperActivity activity = open();
        // The first file must reach the server before recording starts, and recording counts as
        // finished when a second file has arrived.
        waitUntil(() -> server.files.size() == 1);

        ProofVideoFragment fragment = Screens.recordVideo(activity, Screens.face(), () -> server.files.size() == 2);
        Screens.uploadVideo(fragment);
        waitUntil(() -> !ops.isEmpty());

        assertEquals(Integer.valueOf(6), ops.get(0));
        JSONObject result = new JSONObject(results.get(0));
        assertEquals("true", result.getString("success"));
        StringBuilder md5 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(Screens.videoFile().toPath()))) {
            // Each digest byte becomes two lowercase hex digits, so the 16-byte MD5 gives the
            // 32-character string compared with md5_video.
            md5.append(String.format("%02x", b));
        }
        assertEquals(md5.toString(), result.getString("md5_video"));
        assertEquals("我已知晓并同意本次认证",
                server.lastRequests.get("video_auth").getJSONObject("body").getString("video_text"));
    }

    @Test
    public void aRecordingWithoutAFaceAsksToRecordAgain() {
        // the camera has no size 176 wide that this level asks for
        AuthBuilder.videoLevel = 0;
        SuperActivity activity = open();
        // A frame of luma 40 everywhere has nothing brighter than its border, so no face can be
        // found in it. The wait ends at the first alert dialog.
        Screens.recordVideo(activity, Frames.plain(Screens.W, Screens.H, 40),
                () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.super_can_not_detect_face), shadowOf(dialog).getMessage().toString());
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString()
                .equals(activity.getString(R.string.super_record_again)));
        // Nothing is uploaded and no video_auth request is made.
        assertTrue(server.files.isEmpty());
        assertFalse(server.lastRequests.containsKey("video_auth"));
    }
}
