/*
 * Runs the shared third-party login flow with the platform name "google".
 */
package com.torrora.android.sdk.mvp.presenter;

public class GoogleLoginPresenter extends ThirdLoginPresenter {
    public interface LoginView extends ThirdLoginPresenter.LoginView {
    }

    public GoogleLoginPresenter(LoginView view) {
        super(view, "google");
    }
}
