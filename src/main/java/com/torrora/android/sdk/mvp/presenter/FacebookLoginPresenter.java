/*
 * Runs the shared third-party login flow with the platform name "facebook".
 */
package com.torrora.android.sdk.mvp.presenter;

public class FacebookLoginPresenter extends ThirdLoginPresenter {
    public interface LoginView extends ThirdLoginPresenter.LoginView {
    }

    public FacebookLoginPresenter(LoginView view) {
        super(view, "facebook");
    }
}
