/*
 * Exercises the face liveness step by feeding preview frames through Screens.doLiveness and
 * reading the tip text. Each test opens the face camera with a LivingComponent and passes a
 * function that picks the next frame from the current prompt. The run stops when a result arrives
 * or a given condition holds. A pass reports op 2 and sends living_detection, whose body holds the
 * action history, failure count and action photos; the failure cases report op -1 with an
 * errorcode and send nothing. The last test checks which sounds play with voice prompts on and
 * off.
 */
package com.lorritor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;
import android.os.Looper;

import com.lorritor.component.LivingComponent;
import com.lorritor.testing.Device;
import com.lorritor.testing.Results;
import com.lorritor.testing.ServerTest;
import com.lorritor.util.FVSdk;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import stubs.Frames;

/** The liveness step. */
@RunWith(RobolectricTestRunner.class)
public class LivenessStepTest extends ServerTest {
    private final Results flow = new Results();
    private final List<Integer> ops = flow.ops;
    private final List<String> results = flow.results;

    private LivenessFragment open(LivingComponent component) {
        Device.phone(true);
        SuperActivity activity = Device.start(flow, component);
        return Screens.openFaceCamera(activity);
    }

    /**
     * Reads the current prompt from tv_tip. Several tests choose frames by its leading character.
     */
    private String prompt(LivenessFragment fragment) {
        return ((android.widget.TextView) fragment.getView().findViewById(com.lorritor.R.id.tv_tip)).getText().toString();
    }

    @Test
    public void aCustomListPassesAfterAFailedAttempt() throws Exception {
        LivenessFragment fragment = open(new LivingComponent().setLivingTypeArray(new ArrayList<>(Arrays.asList(
                FVSdk.FVLivingType.FVLivingSmile, FVSdk.FVLivingType.FVLivingFaceToLeft,
                FVSdk.FVLivingType.FVLivingShake)), 2));
        Function<LivenessFragment, byte[]> follow = Screens.followingPrompts();
        // The flag is a one-element array so the lambda can change it.
        boolean[] lost = {false};
        // the first time an action is asked for, the user steps out of the picture once
        Screens.doLiveness(fragment, f -> {
            // Until the step-2 failure tip has appeared, every asked-for action gets an empty
            // frame, so the first attempt fails. After that, frames follow the prompts.
            if (!lost[0] && f.getString(com.lorritor.R.string.super_tip_step_2_failed).equals(prompt(f))) {
                lost[0] = true;
            }
            // Prompts starting with 第, and empty ones, do not count as an action being asked for.
            boolean asked = !prompt(f).isEmpty() && !prompt(f).startsWith("第");
            return asked && !lost[0] ? Frames.plain(Screens.W, Screens.H, 40) : follow.apply(f);
        }, 20, () -> !ops.isEmpty());

        assertEquals(Integer.valueOf(2), ops.get(0));
        JSONObject result = new JSONObject(results.get(0));
        assertEquals("true", result.getString("success"));
        assertFalse(result.getString("session_id").isEmpty());
        JSONObject body = server.lastRequests.get("living_detection").getJSONObject("body");
        JSONArray attempts = new JSONArray(body.getString("action_history"));
        // Worked through: one failed attempt plus one passing attempt gives an action_history of
        // length 2, fail_times of 1 and two action photos. The passing attempt's timeex holds two
        // comma-separated entries.
        assertEquals(2, attempts.length());
        assertEquals(2, attempts.getJSONObject(1).getString("timeex").split(",").length);
        assertEquals("1", body.getString("fail_times"));
        assertEquals(2, new JSONObject(body.getString("action_photo")).length());
    }

    @Test
    public void holdingAPassedPoseDoesNotPassTheNextAction() throws Exception {
        LivenessFragment fragment = open(new LivingComponent().setLivingTypeArray(new ArrayList<>(Arrays.asList(
                FVSdk.FVLivingType.FVLivingSmile, FVSdk.FVLivingType.FVLivingFaceToLeft)), 2));
        Function<LivenessFragment, byte[]> follow = Screens.followingPrompts();
        List<String> shown = new ArrayList<>();
        // pose holds the frame being sent. It changes only when a prompt starting with 请 shows, so
        // the last pose is kept through every other prompt.
        byte[][] pose = {Screens.face()};
        // the user does each action asked for, and keeps its pose until the next one is asked for
        Screens.doLiveness(fragment, f -> {
            // shown records each distinct prompt in order, with consecutive repeats collapsed.
            if (shown.isEmpty() || !shown.get(shown.size() - 1).equals(prompt(f))) {
                shown.add(prompt(f));
            }
            if (prompt(f).startsWith("请")) {
                pose[0] = follow.apply(f);
            }
            return pose[0];
        }, 20, () -> !ops.isEmpty());
        String done = fragment.getString(com.lorritor.R.string.super_tip_step_3_succeed);
        // the second action passes only after it was asked for
        assertTrue(shown.get(shown.indexOf(done) - 1).startsWith("请"));
        assertEquals("true", new JSONObject(results.get(0)).getString("success"));
    }

    @Test
    public void singleModeAsksForOneBlink() throws Exception {
        LivenessFragment fragment = open(new LivingComponent().setSingle(true));
        List<String> asked = new ArrayList<>();
        Function<LivenessFragment, byte[]> follow = Screens.followingPrompts();
        Screens.doLiveness(fragment, f -> {
            // Only non-empty prompts that differ from the previous entry are added. Single mode
            // must therefore give exactly the blink prompt and then the success tip.
            if (!prompt(f).isEmpty() && (asked.isEmpty() || !asked.get(asked.size() - 1).equals(prompt(f)))) {
                asked.add(prompt(f));
            }
            return follow.apply(f);
        }, 20, () -> !ops.isEmpty());
        assertEquals(Arrays.asList(fragment.getString(com.lorritor.R.string.super_face_blink),
                fragment.getString(com.lorritor.R.string.super_tip_step_3_succeed)), asked);
        assertEquals("true", new JSONObject(results.get(0)).getString("success"));
        JSONArray attempts = new JSONArray(server.lastRequests.get("living_detection").getJSONObject("body").getString("action_history"));
        // The attempt's active field holds the blink type's enum ordinal as a string.
        assertEquals(FVSdk.FVLivingType.FVLivingBlink.ordinal() + "", attempts.getJSONObject(0).getString("active"));
    }

    @Test
    public void losingTheFaceRestartsUntilTheLimit() throws Exception {
        LivenessFragment fragment = open(new LivingComponent().setSingle(true));
        String blink = fragment.getString(com.lorritor.R.string.super_face_blink);
        List<String> failures = new ArrayList<>();
        // whenever an action is asked for, the user leaves the picture
        Screens.doLiveness(fragment, f -> {
            if (prompt(f).startsWith("第") && (failures.isEmpty() || !failures.get(failures.size() - 1).equals(prompt(f)))) {
                failures.add(prompt(f));
            }
            // The user leaves the picture whenever blink is asked and shows a face otherwise, so
            // every attempt fails. The restart limit then ends the step with 900013, and no
            // living_detection upload is made.
            return blink.equals(prompt(f)) ? Frames.plain(Screens.W, Screens.H, 40) : Screens.face();
        }, 20, () -> !ops.isEmpty());
        assertEquals(Integer.valueOf(-1), ops.get(0));
        assertEquals("900013", new JSONObject(results.get(0)).getString("errorcode"));
        assertFalse(server.lastRequests.containsKey("living_detection"));
    }

    @Test
    public void anActionNotDoneInTimeRestartsUntilTheLimit() throws Exception {
        LivenessFragment fragment = open(new LivingComponent().setSingle(true));
        // the user looks at the camera and never blinks
        Screens.doLiveness(fragment, f -> Screens.face(), 200, () -> !ops.isEmpty());
        assertEquals(Integer.valueOf(-1), ops.get(0));
        assertEquals("900012", new JSONObject(results.get(0)).getString("errorcode"));
    }

    @Test
    public void theVoiceButtonSwitchesPrompts() {
        LivenessFragment fragment = open(new LivingComponent().setSingle(true));
        SuperActivity activity = (SuperActivity) fragment.getActivity();
        // mSoundPool is read by reflection so its shadow can report which raw resources were
        // played.
        SoundPool sounds = ReflectionHelpers.getField(fragment, "mSoundPool");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Voice prompts start off: even after a second of idling, the start sound has not played.
        assertFalse(shadowOf(sounds).wasResourcePlayed(com.lorritor.R.raw.face_mp3_start));

        // The first click on tv_right turns voice prompts on, so the blink sound plays when blink
        // is asked.
        activity.findViewById(com.lorritor.R.id.tv_right).performClick();
        String blink = fragment.getString(com.lorritor.R.string.super_face_blink);
        Screens.doLiveness(fragment, f -> Screens.face(), 20, () -> blink.equals(prompt(fragment)));
        assertTrue(shadowOf(sounds).wasResourcePlayed(com.lorritor.R.raw.face_mp3_zhayan));

        // A second click turns voice off. Clearing the record first means only later sounds count,
        // so the restart sound must not appear even after a restart prompt.
        activity.findViewById(com.lorritor.R.id.tv_right).performClick();
        shadowOf(sounds).clearPlayed();
        Screens.doLiveness(fragment, f -> Frames.plain(Screens.W, Screens.H, 40), 20,
                () -> prompt(fragment).startsWith("第"));
        assertFalse(shadowOf(sounds).wasResourcePlayed(com.lorritor.R.raw.face_mp3_restart));
    }
}
