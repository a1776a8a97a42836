/*
 * Stand-in for Google sign-in (see SignInHelper).
 */
package com.torrora.android.sdk.thirdlogin;

import android.app.Activity;

public class GoogleLoginHelper extends SignInHelper {
    public GoogleLoginHelper() {
        super("com.torrora.android.sdk.GOOGLE_SIGN_IN", "google", 1602);
    }

    public void init(Activity activity, ThirdLoginCallback callback) {
        this.callback = callback;
    }
}
