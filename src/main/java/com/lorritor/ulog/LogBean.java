/*
 * Holds one logged event: its name, its level, key/value pairs kept in the order they were added,
 * and the creation time in milliseconds; toString prints all four on one line.
 */
package com.lorritor.ulog;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One step event: its name, level, key/value pairs and the time it happened.
 */
public class LogBean {
    public final String event;
    public final LogEnum.LogLevel level;
    public final Map<String, String> values = new LinkedHashMap<>();
    /**
     * Stamped when the bean is built, not when its step is submitted, so each submitted line shows
     * when its event happened.
     */
    public final long time = System.currentTimeMillis();

    LogBean(String event, LogEnum.LogLevel level) {
        this.event = event;
        this.level = level;
    }

    @Override
    public String toString() {
        return time + " " + level + " " + event + " " + values;
    }
}
