/*
 * Routes the game's calls to SdkManager's shared state and to QGServer requests. init must come
 * first: it stores the activity used by bindUser and hands SdkManager the app context, which every
 * SharedPreferences read needs, and the callback that logins and logout report to. A login sets
 * the account through SdkManager.onLogin, then sends a QGUserHolder through notifyLoginResult.
 * bindUser marks a pending bind in SdkManager before it opens a sign-in screen, so the next login
 * result goes to the bind callback instead of onLoginFinished. pay asks the server for an order id
 * and then hands the purchase to GooglePlayBilling, while the event methods only write log lines.
 */
package com.torrora.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.torrora.android.sdk.activity.FacebookLoginActivity;
import com.torrora.android.sdk.activity.GoogleLoginActivity;
import com.torrora.android.sdk.bean.QGOrderInfo;
import com.torrora.android.sdk.bean.QGRoleInfo;
import com.torrora.android.sdk.bean.QGUserBindInfo;
import com.torrora.android.sdk.bean.QGUserData;
import com.torrora.android.sdk.http.QGServer;
import com.torrora.android.sdk.model.QGUserHolder;
import com.torrora.android.sdk.pay.GooglePlayBilling;
import com.torrora.android.sdk.utils.log.QGLog;

import java.util.Map;
import java.util.UUID;

import app.config.InitDataHolder;

/**
 * The SDK's entry point for the game: init, login, binding, roles, payment and events.
 */
public class QuickGameManager {
    private static final String TAG = "QuickGameManager";
    /**
     * The only instance, so the activity and the bind callback stored below are shared by every
     * caller of getInstance.
     */
    private static final QuickGameManager INSTANCE = new QuickGameManager();

    /**
     * The activity given to init, from which the bind screens start.
     */
    private Activity activity;

    public static QuickGameManager getInstance() {
        return INSTANCE;
    }

    public interface SDKCallback {
        void onInitFinished(boolean isInit, String tips);

        void onLoginFinished(QGUserData userData, QGUserHolder holder);

        void onLogout();
    }

    public interface QGPaymentCallback {
        void onPaySuccess(String orderId, String sku, String productId, String productDetail);

        void onPayFailed(String orderId, String orderNo, String errorMessage);

        void onPayCancel(String orderId, String orderNo, String errorMessage);

        void onGooglePlaySub(String productId, String packageName, boolean isSubscribed, boolean isNewSuccessSub);
    }

    public interface QGUserBindCallback {
        void onexitUserCenter();

        void onBindInfoChanged(String uid, boolean isBind, QGUserBindInfo bindInfo);
    }

    public void setSdkConfig(SDKConfig config) {
        SdkManager.getInstance().setConfig(config);
    }

    /**
     * Takes the product's init data from the server; the outcome goes to onInitFinished.
     */
    public void init(Activity activity, String productCode, SDKCallback callback) {
        // Stays null until init runs, and bindUser starts its sign-in screens from this activity.
        this.activity = activity;
        // Runs before the server request, so the context and the callback are set even when init
        // fails; only the application context is kept, so the activity it came from is not held
        // here.
        SdkManager.getInstance().init(activity.getApplicationContext(), callback);
        try {
            // A failed request leaves InitDataHolder as it was, and while it holds nothing
            // SDKImpl.getInitData gives the defaults.
            InitDataHolder.setInitData(QGServer.get().init(productCode));
            callback.onInitFinished(true, "init success");
        } catch (QGServer.ServerException e) {
            callback.onInitFinished(false, e.getMessage());
        }
    }

    /**
     * A random id made once per install and kept in SharedPreferences.
     */
    public String getDeviceId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("qg_device", Context.MODE_PRIVATE);
        String deviceId = prefs.getString("deviceId", null);
        // Only the first call on an install creates an id; later calls read back the same string,
        // and the local value is returned even while apply is still writing it.
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            prefs.edit().putString("deviceId", deviceId).apply();
        }
        return deviceId;
    }

    /**
     * Guest login by device id.
     */
    public void freeLogin(Activity activity) {
        // The account becomes current before the result is sent, so getUser inside the callback
        // already sees it; state 1 marks success, and after a bind request the result goes to the
        // bind callback.
        SdkManager.getInstance().onLogin(QGServer.get().guestLogin(getDeviceId(activity)));
        QGUserHolder holder = new QGUserHolder();
        holder.setStateCode(1);
        SdkManager.getInstance().notifyLoginResult(holder);
    }

    public void facebookLogin(Activity activity) {
        FacebookLoginActivity.Launcher.start(activity);
    }

    public void googleLogin(Activity activity) {
        GoogleLoginActivity.Launcher.start(activity);
    }

    public void logout(Activity activity) {
        SdkManager.getInstance().logout();
        // The account and the stored login are cleared first, so getUser returns null inside
        // onLogout.
        SdkManager.getInstance().getCallback().onLogout();
    }

    public QGUserData getUser() {
        // A new QGUserData is built from the current account on each call, or null when nobody is
        // logged in.
        return SdkManager.getInstance().getUser();
    }

    public QGUserBindInfo getUserBindInfo() {
        return SdkManager.getInstance().getUserBindInfo();
    }

    /**
     * SdkManager receives this only when bindUser runs, so replacing it later does not redirect a
     * bind that has already started.
     */
    private QGUserBindCallback userBindCallback;

    public void setUserBindCallback(QGUserBindCallback callback) {
        userBindCallback = callback;
    }

    /**
     * Links a sign-in platform to the current account: "6" Facebook, "8" Google. The result goes to
     * the bind callback.
     */
    public void bindUser(String type) {
        if ("6".equals(type)) {
            // The request is marked before the screen starts, so its result is routed to the bind
            // callback; a type other than "6" or "8" does nothing, and no callback fires.
            SdkManager.getInstance().requestBind(userBindCallback);
            FacebookLoginActivity.Launcher.start(activity);
        } else if ("8".equals(type)) {
            SdkManager.getInstance().requestBind(userBindCallback);
            GoogleLoginActivity.Launcher.start(activity);
        }
    }

    public void submitRoleInfo(String uid, QGRoleInfo roleInfo) {
        try {
            // A failure is only logged, and the game is not told.
            QGServer.get().saveRole(uid, roleInfo);
        } catch (QGServer.ServerException e) {
            QGLog.d(TAG, "submitRoleInfo failed: " + e.getMessage());
        }
    }

    public void updateRoleInfo(boolean isCreate, QGRoleInfo roleInfo) {
        QGUserData user = getUser();
        // With nobody logged in, a null uid is sent as it is.
        submitRoleInfo(user == null ? null : user.getUid(), roleInfo);
    }

    /**
     * The server makes an order for the current user, then the store takes the payment.
     */
    public void pay(Activity activity, QGOrderInfo orderInfo, QGRoleInfo roleInfo, QGPaymentCallback callback) {
        QGUserData user = getUser();
        String orderId;
        try {
            // With nobody logged in, a null uid goes to the server.
            orderId = QGServer.get().createOrder(user == null ? null : user.getUid(), orderInfo);
        } catch (QGServer.ServerException e) {
            // No store purchase has started, so the SDK order id is empty and the game's own order
            // id is passed back.
            callback.onPayFailed("", orderInfo.getProductOrderId(), e.getMessage());
            return;
        }
        // The order id made by the server, not the game's productOrderId, is the one used for the
        // purchase.
        GooglePlayBilling.purchase(activity, orderId, orderInfo, callback);
    }

    // Events for the attribution service, written to the log.

    public void completeTutorial(boolean completed) {
        QGLog.d(TAG, "event completeTutorial " + completed);
    }

    public void logCompleteTutorialEvent(boolean completed) {
        QGLog.d(TAG, "event logCompleteTutorialEvent " + completed);
    }

    public void appsFlyerEvent(String name, Map<String, Object> values) {
        // The values appear through the Map's toString, so for example {level=5} is logged.
        QGLog.d(TAG, "event " + name + " " + values);
    }

    public void logAchieveLevelEvent(String level) {
        QGLog.d(TAG, "event logAchieveLevelEvent " + level);
    }

    public void logPurchaseEvent(String id, String currency, double price) {
        QGLog.d(TAG, "event logPurchaseEvent " + id + " " + currency + " " + price);
    }
}
