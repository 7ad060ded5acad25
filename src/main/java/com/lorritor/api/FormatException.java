/*
 * Checked exception that carries only a message.
 */
package com.lorritor.api;

public class FormatException extends Exception {
    public FormatException(String ex) {
        super(ex);
    }
}
