/*
 * Both methods ask QGServer for an account, hand it to SdkManager.onLogin, and only then report
 * success to the view. A ServerException skips onLogin and sends its message to the matching
 * failure callback. The platform name given by the subclass goes with every thirdLogin and bind
 * request.
 */
package com.torrora.android.sdk.mvp.presenter;

import com.torrora.android.sdk.SdkManager;
import com.torrora.android.sdk.http.QGServer;

/**
 * Login through a sign-in platform: auto login with the stored token, or the platform's id, which
 * after a bind request is linked to the current account instead.
 */
public class ThirdLoginPresenter {
    public interface LoginView {
        void onAutoLoginSuccess();

        void onAutoLoginFailed(String msg);

        void onThirdLoginSuccess();

        void onThirdLoginFailed(String msg);
    }

    private final LoginView view;
    private final String platform;

    /**
     * Package-private, so only presenters in this package fix the platform name.
     */
    ThirdLoginPresenter(LoginView view, String platform) {
        this.view = view;
        this.platform = platform;
    }

    public void autoLogin(String token) {
        try {
            SdkManager.getInstance().onLogin(QGServer.get().checkToken(token));
        } catch (QGServer.ServerException e) {
            view.onAutoLoginFailed(e.getMessage());
            return;
        }
        view.onAutoLoginSuccess();
    }

    public void thirdLogin(String userId, String userName, String token) {
        SdkManager sdk = SdkManager.getInstance();
        try {
            if (sdk.isBindRequested()) {
                QGServer.Account account = sdk.getAccount();
                // With no current account the bind request carries a null uid.
                sdk.onLogin(QGServer.get().bind(account == null ? null : account.uid, platform, userId));
            } else {
                sdk.onLogin(QGServer.get().thirdLogin(platform, userId, userName));
            }
        } catch (QGServer.ServerException e) {
            view.onThirdLoginFailed(e.getMessage());
            return;
        }
        view.onThirdLoginSuccess();
    }
}
