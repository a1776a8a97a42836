/*
 * Stand-in for Facebook sign-in (see SignInHelper).
 */
package com.torrora.android.sdk.thirdlogin;

public class FacebookLoginHelper extends SignInHelper {
    public FacebookLoginHelper() {
        super("com.torrora.android.sdk.FACEBOOK_SIGN_IN", "facebook", 1601);
    }

    public void setCallback(ThirdLoginCallback callback) {
        this.callback = callback;
    }
}
