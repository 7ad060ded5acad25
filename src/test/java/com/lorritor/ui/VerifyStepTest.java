/*
 * Runs the identity-verify step and device-fingerprint collection against the test server from
 * ServerTest. Each test starts a flow with a Results object that gathers the op codes and JSON
 * strings the flow reports. It then waits for the first report or for the collector, and checks
 * that report or the request the server last saw under idcard_verify. The fingerprint tests share
 * static state: FingerprintCollector's id, key and error, Constants.DFP_URL, and the cached fields
 * of DeviceUtil.INSTANCE.
 */
package com.lorritor.ui;

import static com.lorritor.testing.Device.caller;
import static com.lorritor.testing.Device.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import com.lanmelix.collect.FingerprintCollector;
import com.lorritor.api.AuthBuilder;
import com.lorritor.component.AuthComponent;
import com.lorritor.component.LivingComponent;
import com.lorritor.component.VerifyComponent;
import com.lorritor.testing.Device;
import com.lorritor.testing.Results;
import com.lorritor.testing.ServerTest;
import com.lorritor.util.Constants;
import com.lorritor.util.DeviceUtil;

import java.net.URLDecoder;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The verify step in a chain, and the device fingerprint. */
@RunWith(RobolectricTestRunner.class)
public class VerifyStepTest extends ServerTest {
    /**
     * ops and results are the very lists the flow appends to, so index 0 is the first report.
     */
    private final Results flow = new Results();
    private final List<Integer> ops = flow.ops;
    private final List<String> results = flow.results;

    /**
     * The fingerprint tests call this with no steps and then wait on the collector rather than on
     * a report.
     */
    private SuperActivity start(AuthComponent... steps) {
        return Device.start(flow, steps);
    }

    @Test
    public void verifyStepReportsOpOne() throws Exception {
        SuperActivity activity = start(new VerifyComponent().setNameAndNumber("王建国", "440305197206015673"));
        waitUntil(() -> !ops.isEmpty());
        // The step reports op 1 with success "true" and the package session id, and the activity
        // then finishes.
        assertEquals(Integer.valueOf(1), ops.get(0));
        JSONObject result = new JSONObject(results.get(0));
        assertEquals("true", result.getString("success"));
        assertEquals(result.getString("session_id"), AuthBuilder.PACKAGE_SESSION_ID);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aFailedStepEndsTheFlowBeforeTheNextStep() throws Exception {
        // The failure of the first step has to stop the flow: the activity finishes and nothing is
        // left in the host, so the liveness step never appears.
        SuperActivity activity = start(new VerifyComponent().setNameAndNumber("李秀英", "110101199003071233"),
                new LivingComponent());
        waitUntil(() -> !ops.isEmpty());
        assertTrue(activity.isFinishing());
        assertNull(Screens.current(activity));
    }

    @Test
    public void unusableVerifyStepEndsWith900004() throws Exception {
        SuperActivity activity = start(new VerifyComponent());
        // There is no wait here, so the op-1 report with error code 900004 for a step without name
        // and number must already have arrived during start itself.
        assertEquals(Integer.valueOf(1), ops.get(0));
        assertEquals("900004", new JSONObject(results.get(0)).getString("errorcode"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deviceFingerprintRidesInLaterRequests() throws Exception {
        start();
        // The test polls until the collector has an id, then checks that a separate verify request
        // carries that id and the access key in fp_info.
        waitUntil(() -> !FingerprintCollector.getDeviceId().isEmpty());
        String deviceId = FingerprintCollector.getDeviceId();
        assertFalse(FingerprintCollector.getAccessKey().isEmpty());

        JSONObject fpInfo = fpInfoOfAVerify();
        assertEquals(deviceId, fpInfo.getString("device_id"));
        assertEquals(FingerprintCollector.getAccessKey(), fpInfo.getString("access_key"));
    }

    @Test
    public void theBuilderNotifyUrlRidesInTheSteps() throws Exception {
        Activity caller = caller();
        AuthBuilder builder = new AuthBuilder("order-11", "pub-key", "20260101", "sign", flow)
                .addFollow(new VerifyComponent().setNameAndNumber("王建国", "440305197206015673"));
        builder.setUrlNotify("https://app.example/notify");
        builder.start(caller);
        // builder.start only makes the caller start an activity. The test builds SuperActivity
        // from that intent itself, and that is what runs the flow.
        Robolectric.buildActivity(SuperActivity.class, shadowOf(caller).getNextStartedActivity()).setup();
        waitUntil(() -> !ops.isEmpty());
        // The notify URL set on the builder must reach the header of the step's idcard_verify
        // request.
        assertEquals("https://app.example/notify",
                server.lastRequests.get("idcard_verify").getJSONObject("header").getString("notify_url"));
    }

    private JSONObject fpInfoOfAVerify() throws Exception {
        // Calls idcardVerify directly on a RecordingView with a null flow listener. It waits for
        // the view's first result, then returns the fp_info the server received.
        RecordingView view = new RecordingView();
        new AuthBuilder("order-13", "pub-key", "20260101", "sign", null)
                .idcardVerify(view, caller(), "张三丰", "110101199003071233", false);
        waitUntil(() -> !view.results.isEmpty());
        return server.lastRequests.get("idcard_verify").getJSONObject("fp_info");
    }

    @Test
    public void aFailingFingerprintServerIsReportedWithItsStatus() throws Exception {
        // the fingerprint server answers 404 with no body
        Constants.DFP_URL = server.baseUrl() + "files/none";
        start();
        waitUntil(() -> String.valueOf(FingerprintCollector.getErrorMessage()).contains("404"));
        // fp_msg arrives URL-encoded, so it is decoded before the comparison with the message that
        // carries the 404 status.
        assertEquals("[9999]error response[404]", URLDecoder.decode(fpInfoOfAVerify().getString("fp_msg"), "UTF-8"));
    }

    @Test
    public void withoutPhoneStateTheMachineIdComesFromTheWifi() throws Exception {
        // Only the Wi-Fi state permission is granted, not phone state.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE);
        // Clears the cached device values so the next request reads them again under these
        // permissions rather than reusing values from earlier tests.
        for (String cached : new String[]{"machine_id", "imei", "imsi", "mac_address", "ssid"}) {
            ReflectionHelpers.setField(DeviceUtil.INSTANCE, cached, null);
        }
        JSONObject fpInfo = fpInfoOfAVerify();
        assertNotEquals("NotGrant", fpInfo.getString("id_machine"));
        assertFalse(fpInfo.getString("wifi_name").isEmpty());
    }
}
