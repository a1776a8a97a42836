/*
 * Bridges a Unity game to the QuickGame SDK. Unity calls the static methods for login, binding,
 * role submission, payment, events, sharing, photos, permissions and restart. Results go back to
 * Unity as string messages through UnitySendMessage on the UI thread. Init must run first, since
 * it fills the static activity and SDK fields that most other methods read. The singleton is
 * registered as the SDK callback in Init and as the payment callback in pay, so login, logout and
 * pay results all arrive at its override methods. Payment details are kept in static fields
 * between pay and those callbacks.
 */
package com.calranor.sdk;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.calranor.sdk.bean.LoginResult;
import com.calranor.sdk.constants.Constants;
import com.calranor.sdk.utilities.PhotoActivity;
import com.torrora.android.sdk.QuickGameManager;
import com.torrora.android.sdk.SDKConfig;
import com.torrora.android.sdk.bean.QGOrderInfo;
import com.torrora.android.sdk.bean.QGRoleInfo;
import com.torrora.android.sdk.bean.QGUserBindInfo;
import com.torrora.android.sdk.bean.QGUserData;
import com.torrora.android.sdk.model.QGUserHolder;
import com.torrora.android.sdk.utils.log.QGLog;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SDKManager implements QuickGameManager.SDKCallback, QuickGameManager.QGPaymentCallback {
    /**
     * Lazily created singleton returned by getInstance, which has no locking.
     */
    private static SDKManager sdk;

    /**
     * Activity stored by Init and used by login, logout, pay and shareImage. The permission, photo
     * and restart helpers use UnityPlayer.currentActivity instead.
     */
    private static Activity mActivity;
    private String Product_Code = "YOUR_PRODUCT_CODE";
    /**
     * Set true when pay starts and set false by each of the three pay result callbacks.
     */
    private static boolean isPay;
    /**
     * Read once in Init and empty until then. It is embedded in every LoginResult and in the pay
     * extras string.
     */
    private static String deviceId = "";
    private static String TAG = "SDKManager";
    private static QuickGameManager sdkInstance;
    /**
     * configId of the latest pay call, echoed in the success and failure messages so Unity can
     * match the result. A second pay before the first result overwrites it.
     */
    private static String sendPayConfigId = "";

    /**
     * Fixed value passed as the third LoginResult argument in both login and bind results.
     */
    private static String SDK_PID = "101";

    public SDKManager() {

    }


    public static SDKManager getInstance() {
        if (sdk == null)
            sdk = new SDKManager();
        return sdk;
    }

    /**
     * Must be called before login, logout, pay, binding or the event methods, because they
     * dereference sdkInstance and mActivity without null checks.
     */
    public void Init(Activity activity) {
        mActivity = activity;
        sdkInstance = QuickGameManager.getInstance();

        QGLog.setDebugMod(true);

        // Turns off the SDK's own login view and auto login, so a login happens only when Unity
        // calls login with a type.
        SDKConfig sdkConfig = new SDKConfig.Builder().noLoginView().noAutoLogin().build();
        sdkInstance.setSdkConfig(sdkConfig);

        // Registers this object for init, login and logout callbacks. The outcome of init reaches
        // onInitFinished, which only logs it.
        sdkInstance.init(mActivity, Product_Code, this);

        deviceId = sdkInstance.getDeviceId(mActivity);
        Log.d(TAG, "get advertisingId: " + deviceId);

    }


    /**
     * If the permission is already granted, the permission string is echoed to
     * GetPermissionCallBack. Otherwise the method only starts the system request with code 4097
     * and sends no message.
     */
    public static void CheckAndGetPermission(String permission) {
        Activity activity = UnityPlayer.currentActivity;
        int permissionState = ContextCompat.checkSelfPermission(activity,
                permission);
        if (permissionState == PackageManager.PERMISSION_GRANTED) {
            javaSendMessageToUnity("GetPermissionCallBack", permission);
        } else {
            ActivityCompat.requestPermissions(
                    activity,
                    new String[]{permission},
                    Constants.U3DGPREQUESTCODE
            );
        }
    }

    //从相机获取图片
    public static void SettingPhotoFromCamera(String objectName, String funcName, String folderName, String fileName, int photoSize) {
        // Opens PhotoActivity in "TakePhoto" mode. The Unity object and function names, the target
        // folder, the file name and the size are passed as extras for PhotoActivity to use.
        final Activity activity = UnityPlayer.currentActivity;
        Intent intent = new Intent(activity, PhotoActivity.class);
        intent.putExtra("type", "TakePhoto");

        intent.putExtra("packageName", activity.getPackageName());
        intent.putExtra("objectName", objectName);
        intent.putExtra("funcName", funcName);
        intent.putExtra("folderName", folderName);
        intent.putExtra("fileName", fileName);
        intent.putExtra("photoSize", photoSize);
        activity.startActivity(intent);
    }

    //从相册获取图片
    public static void SettingPhotoFromGallery(String objectName, String funcName, String folderName, String fileName, int photoSize) {
        // Same extras as the camera method, but with type "OpenAlbum".
        final Activity activity = UnityPlayer.currentActivity;
        Intent intent = new Intent(activity, PhotoActivity.class);
        intent.putExtra("type", "OpenAlbum");

        intent.putExtra("packageName", activity.getPackageName());
        intent.putExtra("objectName", objectName);
        intent.putExtra("funcName", funcName);
        intent.putExtra("folderName", folderName);
        intent.putExtra("fileName", fileName);
        intent.putExtra("photoSize", photoSize);
        activity.startActivity(intent);
    }

    /**
     * Opens this app's system settings page, where the user can grant a denied permission by hand.
     */
    public static void ToPhotoPermission() {
        Activity activity = UnityPlayer.currentActivity;
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }

    /**
     * Posts to the UI thread and targets the Unity object named "SDKManager". When there is no
     * current activity, the message is dropped without notice.
     */
    public static void javaSendMessageToUnity(final String callbackName, final String info) {
        if (UnityPlayer.currentActivity != null) {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UnityPlayer.UnitySendMessage("SDKManager", callbackName, info);
                }
            });
        }
    }

    /**
     * Same as the method above, but the caller chooses the target object.
     */
    public static void javaSendMessageToUnity(final String objectName, final String callbackName, final String info) {
        if (UnityPlayer.currentActivity != null) {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UnityPlayer.UnitySendMessage(objectName, callbackName, info);
                }
            });
        }
    }

    /**
     * Reports the tutorial through two SDK calls, completeTutorial and logCompleteTutorialEvent,
     * both with true.
     */
    public static void eventGuideComplete() {
        sdkInstance.completeTutorial(true);
        sdkInstance.logCompleteTutorialEvent(true);
    }

    public static void eventLevelComplete(final String currentLevel) {
        // The level is sent under key "af_level" with event "af_level_achieved", and then again
        // through logAchieveLevelEvent.
        Map<String, Object> trackMap = new HashMap<String, Object>();
        trackMap.put("af_level", currentLevel);
        sdkInstance.appsFlyerEvent("af_level_achieved", trackMap);
        sdkInstance.logAchieveLevelEvent(currentLevel);
    }


    /**
     * 0 calls freeLogin, 6 calls facebookLogin and 8 calls googleLogin. Any other value does
     * nothing and sends no callback. The result arrives later in onLoginFinished.
     */
    public static void login(int loginType) {
        Log.d(TAG, "login");
        switch (loginType) {
            case 0:
                sdkInstance.freeLogin(mActivity);
                break;
            case 6:
                sdkInstance.facebookLogin(mActivity);
                break;
            case 8:
                sdkInstance.googleLogin(mActivity);
                break;
            default:
                break;
        }
    }

    public static void submitRoleInfo(String roleData) {
        // Expects JSON string fields roleId, roleName, roleLevel, serverId and vipLevel. Bad JSON
        // or a missing key is caught and logged, and nothing is submitted. Needs a logged-in user,
        // since getUser().getUid() is read.
        try {
            JSONObject jsonObject = new JSONObject(roleData);
            QGRoleInfo roleInfo = new QGRoleInfo();
            roleInfo.setRoleId(jsonObject.getString("roleId"));
            roleInfo.setRoleName(jsonObject.getString("roleName"));
            roleInfo.setRoleLevel(jsonObject.getString("roleLevel"));
            roleInfo.setServerId(jsonObject.getString("serverId"));
            roleInfo.setServerName(jsonObject.getString("serverId"));
            roleInfo.setVipLevel(jsonObject.getString("vipLevel"));
            sdkInstance.submitRoleInfo(sdkInstance.getUser().getUid(), roleInfo);
            sdkInstance.updateRoleInfo(true, roleInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //登出
    public static void logout() {
        sdkInstance.logout(mActivity);
    }

    //绑定
    public static void bindAccount(int bindType) {
        // The bind callback is replaced on every call. Only isBind true produces a message, so
        // other changes send nothing to Unity.
        sdkInstance.setUserBindCallback(new QuickGameManager.QGUserBindCallback() {
            @Override
            public void onexitUserCenter() {

            }

            @Override
            public void onBindInfoChanged(String uid, boolean isBind, QGUserBindInfo bindInfo) {
                Log.d(TAG, "onBindInfoChanged isBindUnBindSuccess " + isBind);

                if (isBind) {
                    QGUserData userData = sdkInstance.getUser();
                    String accessKey = userData.getToken();
                    String userName = userData.getUserName();
                    String loginType;
                    // Google is checked before Facebook: "4" for Google, "3" for Facebook, "99"
                    // otherwise.
                    if (bindInfo.isBindGoogle()) {
                        loginType = "4";
                    } else if (bindInfo.isBindFacebook()) {
                        loginType = "3";
                    } else {
                        loginType = "99";
                    }
                    LoginResult loginResult = new LoginResult(uid, userName, SDK_PID, "0", accessKey, loginType, deviceId);
                    javaSendMessageToUnity(
                            "BindAccountCallback",
                            loginResult.toString()
                    );
                }
            }
        });
        // bindType 1 gives "6" and any other value gives "8". These are the same numbers login
        // switches on for facebookLogin and googleLogin.
        String accountType = "8";
        if (bindType == 1) {
            accountType = "6";
        }
        sdkInstance.bindUser(accountType);
    }


    public static void pay(String data) {
        Log.d(TAG, "pay");
        // The JSON reads run in order and stop at the first missing key, which fails the payment
        // below with the configId read so far, or "".
        String configId = "";

        String goodsId = "";
        String currency = "";
        String amount = "";
        String serverId = "";
        String roleId = "";
        String roleLevel = "";
        String roleName = "";
        String vipLevel = "";
        String orderNumber = "";
        String callbackURL = "";
        String extrasParams = "";
        try {
            JSONObject jsonObject = new JSONObject(data);
            configId = jsonObject.getString("configId");
            goodsId = jsonObject.getString("goodsId");
            amount = jsonObject.getString("productPrice");
            currency = jsonObject.getString("currency");
            serverId = jsonObject.getString("serverId");
            roleId = jsonObject.getString("roleId");
            roleLevel = jsonObject.getString("roleLevel");
            roleName = jsonObject.getString("roleName");
            vipLevel = jsonObject.getString("vipLevel");
            orderNumber = jsonObject.getString("tradeNo");
            callbackURL = jsonObject.getString("callbackUrl");
            // Example: accountId "a1", deviceId "d", configId "c", productPrice "0.99", roleId
            // "r", serverId "s" give "a1_d_c_0.99_r_s".
            extrasParams = jsonObject.getString("accountId") + "_" + deviceId + "_"
                    + configId + "_" + amount + "_" + roleId + "_" + serverId;
        }catch (JSONException e) {
            e.printStackTrace();
            // No purchase starts: Unity gets a failure with the parse error as its message.
            sendPayConfigId = configId;
            getInstance().onPayFailed("", "", e.getMessage());
            return;
        }

        // Saved before the purchase starts so the result callbacks can echo it.
        sendPayConfigId = configId;

        QGOrderInfo orderInfo = new QGOrderInfo();
        orderInfo.setOrderSubject(configId);
        orderInfo.setProductOrderId(orderNumber);
        orderInfo.setSuggestCurrency(currency);
        orderInfo.setGoodsId(goodsId);
        // The charged amount comes from Constants.googlePayMap keyed by configId, not from
        // productPrice. productPrice only goes into extrasParams.
        orderInfo.setAmount(Constants.googlePayMap.get(configId));
        orderInfo.setExtrasParams(extrasParams);
        orderInfo.setCallbackURL(callbackURL);

        QGRoleInfo roleInfo = new QGRoleInfo();
        roleInfo.setRoleId(roleId);
        roleInfo.setServerName(serverId);
        roleInfo.setServerId(serverId);
        roleInfo.setRoleLevel(roleLevel);
        roleInfo.setRoleName(roleName);
        roleInfo.setVipLevel(vipLevel);

        Log.d(TAG, "pay param: " + orderInfo.getGoodsId() + " amount:" + orderInfo.getAmount());

        // Cached for logPurchaseEvent in onPaySuccess, whose parameters carry no price or
        // currency.
        tempPayId = configId;
        tempPayCurrency = currency;
        tempPayPrice = orderInfo.getAmount();
        isPay = true;
        // Passing getInstance() routes the results to onPaySuccess, onPayFailed or onPayCancel on
        // the singleton.
        sdkInstance.pay(mActivity, orderInfo, roleInfo, getInstance());

    }

    @Override
    public void onInitFinished(boolean isInit, String tips) {
        if (isInit) {
            Log.d(TAG, "init success");
        } else {
            Log.d(TAG, "init failed " + tips);
        }

    }

    @Override
    public void onLoginFinished(QGUserData userData, QGUserHolder holder) {
        // State 1 is success, 2 is cancel and 3 is failure, and any other code sends nothing.
        // Unity tells them apart by payload: the LoginResult string, "2", or "1" followed by the
        // message.
        if (holder.getStateCode() == 1) {
            Log.e(TAG, "login success");
            String uid = userData.getUid();
            String accessKey = userData.getToken();
            String userName = userData.getUserName();
            String loginType;
            // Starts as "1" for a guest or "99" otherwise. Bind info then overrides it, with
            // Google "4" checked before Facebook "3".
            if (userData.isGuest()) {
                loginType = "1";
            } else {
                loginType = "99";
            }
            QGUserBindInfo bindInfo = sdkInstance.getUserBindInfo();
            if (bindInfo.isBindGoogle()) {
                loginType = "4";
            } else if (bindInfo.isBindFacebook()) {
                loginType = "3";
            }
            LoginResult loginResult = new LoginResult(uid, userName, SDK_PID, "0", accessKey, loginType, deviceId);
            javaSendMessageToUnity(
                    "LoginCallback",
                    loginResult.toString()
            );
        } else if (holder.getStateCode() == 2) {
            Log.e(TAG, "login cancel");
            javaSendMessageToUnity(
                    "LoginCallback",
                    "2"
            );
        } else if (holder.getStateCode() == 3) {
            Log.e(TAG, "login failed msg:" + holder.getMsg() + "   code:" + holder.getStateCode());
            javaSendMessageToUnity(
                    "LoginCallback",
                    "1" + holder.getMsg()
            );
        }
    }


    @Override
    public void onLogout() {
        Log.e(TAG, "onLogout success");
        // Sends an empty payload, because Unity only needs the callback name.
        javaSendMessageToUnity(
                "LogoutCallback",
                ""
        );
    }


    //GooglePlay支付回调
    @Override
    public void onGooglePlaySub(String productId, String packageName, boolean isSubscribed, boolean isNewSuccessSub) {

    }

    //海外支付回调
    @Override
    public void onPaySuccess(String orderId, String sku, String productId, String productDetail) {
        // Payload joins orderId, configId and "Success" with "[*]", e.g. "o1[*]c1[*]Success".
        Log.d(TAG, "onPaySuccess");
        isPay = false;
        javaSendMessageToUnity(
                "PayCompleteCallback",
                orderId + "[*]" + sendPayConfigId + "[*]Success"
        );

        sdkInstance.logPurchaseEvent(tempPayId, tempPayCurrency, tempPayPrice);

    }

    @Override
    public void onPayFailed(String orderId, String orderNo, String errorMessage) {
        Log.e(TAG, "onPayFailed orderId：" + orderId + "  orderNo: " + orderNo + " errorMessage: " + errorMessage);

        isPay = false;
        // Adds a fourth "[*]" field holding the error message.
        javaSendMessageToUnity(
                "PayCompleteCallback",
                orderId + "[*]" + sendPayConfigId + "[*]Failure[*]" + errorMessage
        );
    }

    @Override
    public void onPayCancel(String orderId, String orderNo, String errorMessage) {
        Log.d(TAG, "onPayCancel orderId：" + orderId + "  orderNo: " + orderNo + " errorMessage: " + errorMessage);
        isPay = false;
        // Sends only "Cancel", with no order id or configId.
        javaSendMessageToUnity(
                "PayCompleteCallback",
                "Cancel"
        );
    }

    /**
     * shareType 1 targets the Facebook app package and any other value targets Instagram. A
     * missing file returns with no callback. Exceptions, such as ActivityNotFoundException when
     * the target app is absent, send "2" to ShareImageErrorCallback.
     */
    public static void shareImage(int shareType, String path) {
        if (shareType == 1) {
            try {
                File file = new File(path);
                if (!file.exists()) {
                    return;
                }

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("image/*");


                // The authority is the package name plus ".fileprovider". FileProvider throws when
                // the file lies outside that provider's configured paths, and that case also lands
                // in the catch.
                intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(mActivity.getApplicationContext(), mActivity.getPackageName() + ".fileprovider", file));

                //分享在facebook
                intent.setPackage("com.facebook.katana");

                mActivity.startActivity(intent);


            } catch (Exception e) {
                e.printStackTrace();
                javaSendMessageToUnity("ShareImageErrorCallback", "2");
            }
        } else {
            try {
                File file = new File(path);
                if (!file.exists()) {
                    return;
                }

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("image/*");

                intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(mActivity.getApplicationContext(), mActivity.getPackageName() + ".fileprovider", file));
                //分享在instagram
                intent.setPackage("com.instagram.android");

                mActivity.startActivity(intent);

            } catch (Exception e) {
                e.printStackTrace();
                javaSendMessageToUnity("ShareImageErrorCallback", "2");
            }
        }
    }

    public static void restart() {
        // Delegates to restartApp.
        restartApp();
    }

    public static void restartApp() {
        Activity activity = UnityPlayer.currentActivity;
        // makeRestartActivityTask starts the launcher activity in a cleared task. exit(0) then
        // ends this process, so the new task starts in a fresh one.
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        ComponentName componentName = intent.getComponent();
        Intent restartIntent = Intent.makeRestartActivityTask(componentName);
        activity.startActivity(restartIntent, null);
        Runtime.getRuntime().exit(0);
    }

    /**
     * Set by pay and read by onPaySuccess; each pay call overwrites them.
     */
    static double tempPayPrice = 0.0;
    static String tempPayId = "";
    static String tempPayCurrency = "";






}
