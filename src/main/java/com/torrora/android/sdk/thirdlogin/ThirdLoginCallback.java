package com.torrora.android.sdk.thirdlogin;

/**
 * What a sign-in service reports; the login screens override what they need.
 */
public class ThirdLoginCallback {
    public void onLoginSuccess(String userId, String userName, String token, String avatar, String platform) {
    }

    public void onLoginFailed(String message) {
    }

    public void onLoginCancel() {
    }
}
