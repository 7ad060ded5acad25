/*
 * Collects LogBeans per named step in one shared static map and writes a step's events to DebugLog
 * only when that step is submitted, then forgets them. The public methods map OCR front or back,
 * live, manual, confirm and result events to fixed step names; OCR, live and manual submit only on
 * an int flag of 1, confirm on true, and a result always. add and submit each take the class lock
 * on their own, so an add followed by a submit is two separate locked calls. An event added to a
 * step after its submit starts a new list for the next submit.
 */
package com.lorritor.ulog;

import com.lorritor.api.AuthBuilder;
import com.lorritor.util.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Keeps each step's events until the step's log is submitted, then writes them, oldest first,
 * to the android log under the flow's LOG_ID. An int flag of 1, or a boolean flag of true on
 * the confirm step, submits the step's log right after the event is added.
 */
public class LogEngine {
    static final String OCR_FRONT = "ocr_front";
    static final String OCR_BACK = "ocr_back";
    static final String LIVE = "live";
    static final String MANUAL = "manual";
    static final String CONFIRM = "confirm";
    static final String ON_RESULT = "onresult";

    /**
     * Step name to its pending events in arrival order; a list is created on first use by events
     * and removed by submit. Every access happens under the class lock.
     */
    private static final Map<String, List<LogBean>> steps = new HashMap<>();

    private static String ocrStep(boolean isFront) {
        return isFront ? OCR_FRONT : OCR_BACK;
    }

    public static void addOcrLog(LogBean bean, boolean isFront) {
        add(ocrStep(isFront), bean);
    }

    /**
     * Only the value 1 submits; any other value just queues the event.
     */
    public static void addOcrLog(LogBean bean, int submit, boolean isFront) {
        add(ocrStep(isFront), bean);
        if (submit == 1) {
            submit(ocrStep(isFront));
        }
    }

    /**
     * For per-frame events: with latestOnly, an earlier event of the same name is replaced.
     */
    public static synchronized void addOcrLog(LogBean bean, boolean latestOnly, boolean isFront) {
        // Removes every earlier event with the same name, so per-frame events such as three
        // "detect" events on one side leave just the newest.
        if (latestOnly) {
            Iterator<LogBean> it = events(ocrStep(isFront)).iterator();
            while (it.hasNext()) {
                if (it.next().event.equals(bean.event)) {
                    it.remove();
                }
            }
        }
        add(ocrStep(isFront), bean);
    }

    /**
     * Front is written before back; a step with no events gets an empty list that is written as
     * nothing and removed.
     */
    public static void submitOcr() {
        submit(OCR_FRONT);
        submit(OCR_BACK);
    }

    public static void addLiveLog(LogBean bean, int submit) {
        add(LIVE, bean);
        if (submit == 1) {
            submit(LIVE);
        }
    }

    public static void addManualLog(LogBean bean, int submit) {
        add(MANUAL, bean);
        if (submit == 1) {
            submit(MANUAL);
        }
    }

    public static void submitManual() {
        submit(MANUAL);
    }

    public static void addConfirmLog(LogBean bean, boolean submit) {
        add(CONFIRM, bean);
        if (submit) {
            submit(CONFIRM);
        }
    }

    /**
     * A result event is written at once together with anything already queued under the result
     * step.
     */
    public static void addOnResultLog(LogBean bean) {
        add(ON_RESULT, bean);
        submit(ON_RESULT);
    }

    /**
     * Not synchronized itself; every caller is a synchronized method, which keeps the check and
     * put together.
     */
    private static List<LogBean> events(String step) {
        List<LogBean> list = steps.get(step);
        if (list == null) {
            list = new ArrayList<>();
            steps.put(step, list);
        }
        return list;
    }

    private static synchronized void add(String step, LogBean bean) {
        events(step).add(bean);
    }

    private static synchronized void submit(String step) {
        for (LogBean bean : events(step)) {
            String line = "[" + step + "] " + AuthBuilder.LOG_ID + " " + bean;
            if (bean.level == LogEnum.LogLevel.I) {
                DebugLog.d(line);
            } else {
                DebugLog.e(line);
            }
        }
        // Removing after writing makes each event appear once; a second submit of the same step
        // writes nothing.
        steps.remove(step);
    }
}
