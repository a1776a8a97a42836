package com.torrora.android.sdk;

import android.content.Context;

import com.torrora.android.sdk.bean.QGUserBindInfo;
import com.torrora.android.sdk.bean.QGUserData;
import com.torrora.android.sdk.http.QGServer;
import com.torrora.android.sdk.model.QGUserHolder;
import com.torrora.android.sdk.model.UserInfoManager;

/**
 * The SDK's state: the config, the game's callbacks, the app context and the logged-in account.
 * Login screens report here, and the result goes to the game's login or bind callback.
 */
public class SdkManager {
    private static final SdkManager INSTANCE = new SdkManager();

    private SDKConfig config = new SDKConfig.Builder().build();
    private QuickGameManager.SDKCallback callback;
    private QuickGameManager.QGUserBindCallback bindCallback;
    private boolean bindRequested;
    private Context context;
    private QGServer.Account account;

    public static SdkManager getInstance() {
        return INSTANCE;
    }

    public SDKConfig getConfig() {
        return config;
    }

    void setConfig(SDKConfig config) {
        this.config = config;
    }

    void init(Context context, QuickGameManager.SDKCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    QuickGameManager.SDKCallback getCallback() {
        return callback;
    }

    public Context getContext() {
        return context;
    }

    void requestBind(QuickGameManager.QGUserBindCallback bindCallback) {
        this.bindCallback = bindCallback;
        bindRequested = true;
    }

    public boolean isBindRequested() {
        return bindRequested;
    }

    public QGServer.Account getAccount() {
        return account;
    }

    /**
     * Makes the account the current user and stores its login for auto login.
     */
    public void onLogin(QGServer.Account account) {
        this.account = account;
        UserInfoManager.getInstance().saveUserInfo(account.uid, account.token);
    }

    void logout() {
        account = null;
        UserInfoManager.getInstance().clear();
    }

    QGUserData getUser() {
        return account == null ? null : new QGUserData(account.uid, account.userName, account.token, account.guest);
    }

    QGUserBindInfo getUserBindInfo() {
        return account == null ? new QGUserBindInfo(false, false)
                : new QGUserBindInfo(account.facebookId != null, account.googleId != null);
    }

    /**
     * After a bind request the result goes to the bind callback, otherwise to the login callback.
     */
    public void notifyLoginResult(QGUserHolder holder) {
        if (bindRequested) {
            bindRequested = false;
            bindCallback.onBindInfoChanged(account == null ? null : account.uid, holder.getStateCode() == 1, getUserBindInfo());
        } else if (callback != null) {
            callback.onLoginFinished(getUser(), holder);
        }
    }
}
