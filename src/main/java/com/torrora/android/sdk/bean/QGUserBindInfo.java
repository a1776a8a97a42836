/*
 * An immutable pair of flags built by SdkManager.getUserBindInfo from whether the account has a
 * Facebook or Google id; both are false when nobody is logged in, and the bind callback receives
 * it after a bind attempt.
 */
package com.torrora.android.sdk.bean;

/**
 * Which sign-in platforms are linked to the current account.
 */
public class QGUserBindInfo {
    private final boolean bindFacebook;
    private final boolean bindGoogle;

    public QGUserBindInfo(boolean bindFacebook, boolean bindGoogle) {
        this.bindFacebook = bindFacebook;
        this.bindGoogle = bindGoogle;
    }

    public boolean isBindFacebook() {
        return bindFacebook;
    }

    public boolean isBindGoogle() {
        return bindGoogle;
    }
}
