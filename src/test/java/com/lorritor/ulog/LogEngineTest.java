/*
 * Checks LogEngine through what it writes to Android's log under DebugLog.TAG, which Robolectric's
 * ShadowLog captures in order. written() gathers the lines that begin with a step's tag in
 * brackets, so each check sees a single step's output. The tests cover the result log at the end
 * of a flow, live and confirm events that are held until a submit flag, and per-frame OCR events,
 * of which only the last survives submitOcr.
 */
package com.lorritor.ulog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.lorritor.api.AuthBuilder;
import com.lorritor.ui.SuperActivity;
import com.lorritor.util.Constants;
import com.lorritor.util.DebugLog;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Each step's events are kept and written out when the step's log is submitted. */
@RunWith(RobolectricTestRunner.class)
public class LogEngineTest {

    private static List<String> written(String step) {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(DebugLog.TAG)) {
            // Only lines that begin with "[step]" count, so lines from other steps in the same
            // test are ignored.
            if (item.msg.startsWith("[" + step + "]")) {
                lines.add(item.msg);
            }
        }
        return lines;
    }

    @Test
    public void theEndOfAFlowWritesItsResultLog() {
        // Pointed at a local address so the fingerprint request of this flow goes to no outside
        // server.
        Constants.DFP_URL = "http://127.0.0.1:9";
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // A flow with no steps and a listener that ignores results. Building SuperActivity from
        // the started intent runs the flow, which is expected to write exactly one ON_RESULT line
        // holding the log id.
        new AuthBuilder("order-2", "pub-key", "20260101", "sign", (op, json) -> { }).start(caller);
        Robolectric.buildActivity(SuperActivity.class, shadowOf(caller).getNextStartedActivity()).setup();

        List<String> lines = written(LogEngine.ON_RESULT);
        assertEquals(1, lines.size());
        assertTrue(lines.get(0).contains(AuthBuilder.LOG_ID));
        assertTrue(lines.get(0).contains("onResult"));
    }

    @Test
    public void stepEventsWaitForTheSubmit() {
        // With 0 nothing is written yet. The call with 1 writes both held events in the order they
        // were added.
        LogEngine.addLiveLog(LogBeanFactory.getBodyBean("startLive", LogEnum.LogLevel.I, "score", "7"), 0);
        assertTrue(written(LogEngine.LIVE).isEmpty());
        LogEngine.addLiveLog(LogBeanFactory.getBodyBean("closed", LogEnum.LogLevel.W, "msg", "closed"), 1);
        List<String> lines = written(LogEngine.LIVE);
        assertEquals(2, lines.size());
        assertTrue(lines.get(0).contains("startLive {score=7}"));
        assertTrue(lines.get(1).contains("W closed"));

        // The confirm log behaves the same way with a boolean: false holds the event, and true
        // writes both held events.
        LogEngine.addConfirmLog(LogBeanFactory.getBodyBean("init", LogEnum.LogLevel.I, "msg", "into"), false);
        assertTrue(written(LogEngine.CONFIRM).isEmpty());
        LogEngine.addConfirmLog(LogBeanFactory.getBodyBean("finish", LogEnum.LogLevel.I, "type", "close"), true);
        assertEquals(2, written(LogEngine.CONFIRM).size());
    }

    @Test
    public void perFrameOcrEventsKeepOnlyTheLatest() {
        for (int count = 1; count <= 3; count++) {
            // Three hasEdge events for the front. After submitOcr only the last one, count=3,
            // appears under OCR_FRONT.
            LogEngine.addOcrLog(LogBeanFactory.getBodyBean("hasEdge", LogEnum.LogLevel.I, "count", "" + count), true, true);
        }
        LogEngine.submitOcr();
        List<String> lines = written(LogEngine.OCR_FRONT);
        assertEquals(1, lines.size());
        assertTrue(lines.get(0).contains("{count=3}"));
    }
}
