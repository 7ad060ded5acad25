/*
 * Base of a singly linked chain of auth steps: setNext links the following step and marks it not
 * first, so only the head keeps isFirs true.
 */
package com.lorritor.component;

public abstract class AuthComponent {
    AuthComponent mNext;

    public boolean isFirs = true;

    public abstract int getAuthOp();

    public abstract String getNotifyUrl();

    public abstract boolean useable();

    public AuthComponent next() {
        return mNext;
    }

    public void setNext(AuthComponent authComponent) {
        mNext = authComponent;
        mNext.isFirs = false;
    }

    public boolean isFirs() {
        return isFirs;
    }
}
