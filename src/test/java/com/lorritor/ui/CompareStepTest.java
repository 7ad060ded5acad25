/*
 * Runs flows that end in a compare step whose two items refer, by session type, to photos from
 * earlier steps. The first test builds OCR, single liveness and compare, drives the card scan and
 * liveness, and expects ops 0, 2 and 3. It also checks that both photo entries in the face_compare
 * request carry the session_id reported with op 0. The second test shows that a compare step with
 * no earlier steps closes the activity before any result.
 */
package com.lorritor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorritor.component.CompareComponent;
import com.lorritor.component.CompareItemSession;
import com.lorritor.component.LivingComponent;
import com.lorritor.component.OCRComponent;
import com.lorritor.testing.Device;
import com.lorritor.testing.Results;
import com.lorritor.testing.ServerTest;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The compare step on the photos of earlier steps. */
@RunWith(RobolectricTestRunner.class)
public class CompareStepTest extends ServerTest {
    private final Results flow = new Results();
    private final List<Integer> ops = flow.ops;
    private final List<String> results = flow.results;

    /**
     * The steps are passed as varargs in the order the flow runs them.
     */
    private SuperActivity start(com.lorritor.component.AuthComponent... steps) {
        Device.phone(true);
        return Device.start(flow, steps);
    }

    @Test
    public void theIdPortraitIsComparedWithTheLivingPhoto() throws Exception {
        SuperActivity activity = start(new OCRComponent(), new LivingComponent().setSingle(true),
                new CompareComponent()
                        .setCompareItemA(new CompareItemSession(CompareItemSession.SessionType.PHOTO_IDENTIFICATION))
                        .setCompareItemB(new CompareItemSession(CompareItemSession.SessionType.PHOTO_LIVING)));
        Screens.scanCard(activity);
        // Liveness feeding stops only once three results have arrived, which means compare has
        // reported as well.
        Screens.doLiveness(Screens.openFaceCamera(activity), Screens.followingPrompts(), 20, () -> ops.size() == 3);

        assertEquals(Arrays.asList(0, 2, 3), ops);
        JSONObject compared = new JSONObject(results.get(2));
        assertEquals("true", compared.getString("success"));
        assertTrue(Double.parseDouble(compared.getString("score")) >= 0);
        // lastRequests is keyed by endpoint name, so this reads the body of the compare call.
        JSONObject body = server.lastRequests.get("face_compare").getJSONObject("body");
        String session = new JSONObject(results.get(0)).getString("session_id");
        assertEquals(session, body.getJSONObject("photo1").getString("img_file"));
        assertEquals(session, body.getJSONObject("photo2").getString("img_file"));
    }

    @Test
    public void aSessionItemWithoutAnEarlierStepClosesTheFlow() {
        SuperActivity activity = start(new CompareComponent()
                .setCompareItemA(new CompareItemSession(CompareItemSession.SessionType.PHOTO_LIVING))
                .setCompareItemB(new CompareItemSession(CompareItemSession.SessionType.PHOTO_VIDEO)));
        // No earlier step produces a PHOTO_LIVING or PHOTO_VIDEO photo, so the activity is already
        // finishing when start returns, and ops stays empty.
        assertTrue(activity.isFinishing());
        assertTrue(ops.isEmpty());
    }
}
