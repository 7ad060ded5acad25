/*
 * Declares three log levels, information, warning and error, as nested enum constants.
 */
package com.lorritor.ulog;

public class LogEnum {
    /**
     * 日志级别：信息、警告、错误
     */
    public enum LogLevel {
        I, W, E
    }
}
