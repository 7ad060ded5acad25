/*
 * Holds two strings copied from StringBuilders at construction, so later appends to those builders
 * do not change them.
 */
package com.lorritor.module;

public class Action {

    public Action(StringBuilder active, StringBuilder timeex) {
        this.active = active.toString();
        this.timeex = timeex.toString();
    }

    public String active;
    public String timeex;

}
