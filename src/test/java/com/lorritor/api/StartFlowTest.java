/*
 * Checks that AuthBuilder.start opens SuperActivity on the OCR screen. An OCR step that asks for
 * confirmation must get a ConfirmComponent after it unless the name is mosaicked. An empty public
 * key must make the activity finish.
 */
package com.lorritor.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.lorritor.R;
import com.lorritor.component.ConfirmComponent;
import com.lorritor.component.OCRComponent;
import com.lorritor.ui.OcrFragment;
import com.lorritor.ui.SuperActivity;
import com.lorritor.util.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** AuthBuilder.start opens SuperActivity on the first step. */
@RunWith(RobolectricTestRunner.class)
public class StartFlowTest {
    private Activity caller;

    @Before
    public void setUp() {
        // The calling app's activity, already through setup; its shadow records the intents it
        // starts.
        caller = Robolectric.buildActivity(Activity.class).setup().get();
        // nothing listens there: requests fail at once and never leave the machine
        Constants.BASE_URL = "http://127.0.0.1:9/";
        Constants.DFP_URL = "http://127.0.0.1:9";
    }

    private SuperActivity startedActivity() {
        // Takes the intent that start fired from the caller and fails unless it targets
        // SuperActivity; setup then runs the activity's lifecycle so its fragment is added.
        Intent intent = shadowOf(caller).getNextStartedActivity();
        assertEquals(SuperActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SuperActivity.class, intent).setup().get();
    }

    @Test
    public void ocrStepWithConfirmOpensTheCardScreen() {
        new AuthBuilder("order-1", "pub-key", "20260101", "sign", (op, json) -> { })
                .addFollow(new OCRComponent().showConfirm(true))
                .start(caller);
        // The component AuthBuilder holds must be followed by a ConfirmComponent when showConfirm
        // is set.
        assertTrue(AuthBuilder.getmAuthComponent().next() instanceof ConfirmComponent);

        SuperActivity activity = startedActivity();
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.host) instanceof OcrFragment);

        // a hidden name can't be confirmed: no confirm step
        new AuthBuilder("order-2", "pub-key", "20260101", "sign", (op, json) -> { })
                .addFollow(new OCRComponent().showConfirm(true).mosaicIdName(true));
        assertNull(AuthBuilder.getmAuthComponent().next());
    }

    @Test
    public void withoutPubKeyTheActivityCloses() {
        // With an empty public key the activity is still started but must already be finishing.
        new AuthBuilder("order-1", "", "20260101", "sign", (op, json) -> { })
                .addFollow(new OCRComponent())
                .start(caller);
        assertTrue(startedActivity().isFinishing());
    }
}
