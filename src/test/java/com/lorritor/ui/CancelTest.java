/*
 * Covers the two ways the flow ends without a card: the back arrow and a refused camera
 * permission. Both must report op -1 with an errorcode in the JSON and leave the activity
 * finishing. For the refusal, nothing is reported until the user confirms the dialog.
 */
package com.lorritor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.lorritor.component.OCRComponent;
import com.lorritor.testing.Device;
import com.lorritor.testing.Results;
import com.lorritor.testing.ServerTest;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The user backs out, or refuses the camera. */
@RunWith(RobolectricTestRunner.class)
public class CancelTest extends ServerTest {
    /**
     * There is one Results per test instance, and ops and results alias its two lists.
     */
    private final Results flow = new Results();
    private final List<Integer> ops = flow.ops;
    private final List<String> results = flow.results;

    /**
     * grant decides whether the device grants the camera permission. The controller is returned so
     * a test can drive lifecycle steps itself.
     */
    private ActivityController<SuperActivity> start(boolean grant) {
        Device.phone(grant);
        return Device.startFlow(flow, new OCRComponent());
    }

    @Test
    public void backCancels() throws Exception {
        // This local flow hides the field of the same name; the recorded results are still read
        // through ops and results.
        ActivityController<SuperActivity> flow = start(true);
        flow.get().findViewById(com.lorritor.R.id.iv_back).performClick();
        assertTrue(flow.get().isFinishing());
        // The controller is driven through pause, stop and destroy before ops is read, so a result
        // sent at any point up to teardown is caught.
        flow.pause().stop().destroy();
        assertEquals(Integer.valueOf(-1), ops.get(0));
        assertEquals("900001", new JSONObject(results.get(0)).getString("errorcode"));
    }

    @Test
    public void aRefusedCameraEndsTheFlow() throws Exception {
        SuperActivity activity = start(false).get();
        OcrFragment fragment = Screens.openCardCamera(activity);
        String[] asked = {Manifest.permission.CAMERA};
        // The refusal is handed straight to the fragment with request code 100 and a DENIED result
        // for CAMERA.
        fragment.onRequestPermissionsResult(100, asked, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The refusal alone reports nothing. The result arrives only after the dialog's positive
        // button is tapped and the looper runs.
        assertTrue(ops.isEmpty());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Integer.valueOf(-1), ops.get(0));
        assertEquals("900011", new JSONObject(results.get(0)).getString("errorcode"));
        assertTrue(activity.isFinishing());
    }
}
