/*
 * Receives an AuthBuilder option code and a JSON result string.
 */
package com.lorritor.api;

public interface OnResultListener {
    void onResult(int optionName, String jsStr);
}
