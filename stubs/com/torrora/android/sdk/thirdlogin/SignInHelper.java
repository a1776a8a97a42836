/*
 * Stand-in for a sign-in service (Facebook, Google), which can't be had here: login starts the
 * service's activity for a result. RESULT_OK with the extras userId, userName and token is a
 * success, RESULT_CANCELED a cancel, anything else a failure with the extra message.
 */
package com.torrora.android.sdk.thirdlogin;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

class SignInHelper {
    private final String action;
    private final String platform;
    private final int requestCode;
    ThirdLoginCallback callback;

    SignInHelper(String action, String platform, int requestCode) {
        this.action = action;
        this.platform = platform;
        this.requestCode = requestCode;
    }

    public void login(Activity activity) {
        try {
            activity.startActivityForResult(new Intent(action), requestCode);
        } catch (ActivityNotFoundException e) {
            callback.onLoginFailed(platform + " sign-in is not available");
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != this.requestCode) {
            return;
        }
        if (resultCode == Activity.RESULT_OK && data != null) {
            callback.onLoginSuccess(data.getStringExtra("userId"), data.getStringExtra("userName"),
                    data.getStringExtra("token"), null, platform);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            callback.onLoginCancel();
        } else {
            String message = data == null ? null : data.getStringExtra("message");
            callback.onLoginFailed(message == null ? platform + " sign-in failed" : message);
        }
    }
}
