package com.lorritor.component;

public abstract class AuthComponent {
    AuthComponent mAuthComponent;

    public boolean isFirs = true;

    public abstract int getAuthOp();

    public abstract String getNotifyUrl();

    public abstract boolean useable();

    public AuthComponent next() {
        return mAuthComponent;
    }

    /**
     * The argument must not be null. Only the head of a chain keeps isFirs true.
     */
    public void setNext(AuthComponent authComponent) {
        mAuthComponent = authComponent;
        mAuthComponent.isFirs = false;
    }

    public boolean isFirs() {
        return isFirs;
    }
}
