/*
 * Builds a LogBean from an event name, a level and a flat list of alternating keys and values.
 */
package com.lorritor.ulog;

public class LogBeanFactory {

    /**
     * keyValues alternate key, value, key, value; a key without a value gets "".
     */
    public static LogBean getBodyBean(String event, LogEnum.LogLevel level, String... keyValues) {
        LogBean bean = new LogBean(event, level);
        for (int i = 0; i < keyValues.length; i += 2) {
            // With an odd count, ("a","1","b") gives a=1 and b=""; a repeated key keeps its first
            // position but takes the later value, and a null value becomes the text "null".
            bean.values.put(keyValues[i], i + 1 < keyValues.length ? String.valueOf(keyValues[i + 1]) : "");
        }
        return bean;
    }
}
