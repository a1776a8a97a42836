/*
 * Bridges a Unity game to a game SDK on Android. Unity calls the public static methods to start
 * the SDK, log in, bind accounts, pay, log tutorial and level events, take or pick photos, share
 * images and restart the app. Results go back to Unity as UnitySendMessage calls. Init must run
 * first, because it stores the activity and the SDK instance in static fields that the login,
 * bind, logout, pay, share and event methods read without null checks. The singleton from
 * getInstance is the object the SDK reports to, so login, logout and payment outcomes arrive on
 * its instance methods and are forwarded to Unity by callback name. Between pay and its outcome
 * callback, the config id, currency and amount sit in static fields, so only one payment at a time
 * is tracked.
 */
package com.calranor.sdk;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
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

/**
 * The SDK calls back into the object passed to init and pay. pay always passes getInstance() and
 * Init passes this, so Init should be called on the singleton for both to be the same object.
 */
public class QuickSDKManager implements QuickGameManager.SDKCallback, QuickGameManager.QGPaymentCallback {
    /**
     * SDK初始化需要Activity作为参数，任何时候都可以使用UnityPlayer.currentActivity获取当前Activity
     */
    private static Activity mActivity;
    /**
     * Set only in Init; the static SDK wrappers below dereference it, so calling them before Init
     * throws NullPointerException.
     */
    private static QuickGameManager sdkInstance;
    private static String TAG = "QuickSDKManager";
    /**
     * Passed unchanged as the third LoginResult argument in both the login and the bind callbacks.
     */
    private static String SDK_PID = "101";
    /**
     * Filled once by Init and reused in every LoginResult and in the payment extras string; it
     * stays empty until Init has run.
     */
    private static String deviceId = "";
    private static boolean isPay = false;
    /**
     * Set by pay before the order is sent, even when parsing fails, and echoed back as the second
     * field of the PayCompleteCallback success and failure messages.
     */
    private static String sendPayConfigId = "";//发送给quicksdk的商品id

    /**
     * 单例模式
     **/
    private static QuickSDKManager sdk;

    /**
     * Creates the single instance on the first call and returns it afterwards; there is no
     * locking, so first use should happen on one thread.
     */
    public static QuickSDKManager getInstance() {
        if (sdk == null) {
            sdk = new QuickSDKManager();
        }
        return sdk;
    }

    /**
     * 产品码
     */
    private  String Product_Code = "YOUR_QUICKSDK_PRODUCT_CODE";

    /**
     * SDK初始化
     *
     * @param activity sdk初始化时候的Activity
     */
    public void Init(Activity activity) {
        /** 给当前activity赋值 */
        mActivity = activity;
        // The instance is fetched before configuration, so setSdkConfig and init act on the same
        // object.
        sdkInstance = QuickGameManager.getInstance();
        /** 正式包不需要调用这个 */
        QGLog.setDebugMod(true);
        /** 初始化SDK，无登录界面 */
        SDKConfig sc = new SDKConfig.Builder()
                .noLoginView()
                .noAutoLogin()
                .build();
        // Applied before init; with auto login turned off, a session starts only when the game
        // calls login(type).
        sdkInstance.setSdkConfig(sc);
        /** SDK初始化 */
        sdkInstance.init(mActivity, Product_Code, this);
        // Read right after init; the value is logged, then reused by login, bind and pay.
        deviceId = sdkInstance.getDeviceId(mActivity);
        Log.d(TAG, "get advertisingId: " + deviceId);
    }

    /**
     * 检查和获取动态权限，Unity需要使用的话，在Unity中进行调用
     *
     * @String permission需要申请的权限名
     */
    public static void CheckAndGetPermission(String permission) {
        // Uses Unity's current activity rather than mActivity, so this works even before Init.
        Activity a = UnityPlayer.currentActivity;
        //就是有权限
        //就回调unity返回值
        if (ContextCompat.checkSelfPermission(a, permission) == PackageManager.PERMISSION_GRANTED) {
            // Already granted: Unity gets GetPermissionCallBack at once, with the permission name
            // as payload.
            javaSendMessageToUnity("GetPermissionCallBack", permission);
        }
        //如果没有取得权限，进行权限申请。这使权限申请界面弹出
        else {
            // Not granted: the system dialog is shown with Constants.U3DGPREQUESTCODE, and this
            // method sends no Unity message.
            ActivityCompat.requestPermissions(a, new String[]{permission}, Constants.U3DGPREQUESTCODE);
        }
    }

    /**
     * 进入拍照界面，Unity需要使用的话，在Unity中进行调用
     *
     * @String objectName 返回图片地址时需要给的Unity中的控件名
     * @String funcName 返回图片地址时用的回调方法名
     * @String folderName 图片保存的文件夹名
     * @String fileName 图片保存的文件名
     * @Int photoSize 传递进入的图片大小
     */
    public static void SettingPhotoFromCamera(String objectName, String funcName, String folderName, String fileName, int photoSize) {
        //获取当前activity
        Activity a = UnityPlayer.currentActivity;
        //跳转进入拍照activity
        Intent intent = new Intent(a, PhotoActivity.class);
        //传递进入的参数
        intent.putExtra("type", "TakePhoto");
        // Only the type extra differs from SettingPhotoFromGallery, which sends OpenAlbum; these
        // key names must match what PhotoActivity reads.
        intent.putExtra("packageName", a.getPackageName());
        intent.putExtra("objectName", objectName);
        intent.putExtra("funcName", funcName);
        intent.putExtra("folderName", folderName);
        intent.putExtra("fileName", fileName);
        intent.putExtra("photoSize", photoSize);
        a.startActivity(intent);
    }

    /**
     * 进入相册界面，Unity需要使用的话，在Unity中进行调用
     *
     * @String objectName 返回图片地址时需要给的Unity中的控件名
     * @String funcName 返回图片地址时用的回调方法名
     * @String folderName 图片保存的文件夹名
     * @String fileName 图片保存的文件名
     * @Int photoSize 传递进入的图片大小
     */
    public static void SettingPhotoFromGallery(String objectName, String funcName, String folderName, String fileName, int photoSize) {
        //获取activity
        Activity a = UnityPlayer.currentActivity;
        //跳转进入相册界面
        Intent intent = new Intent(a, PhotoActivity.class);
        //传递进入的参数
        intent.putExtra("type", "OpenAlbum");
        // Keys are kept identical to SettingPhotoFromCamera, so both requests reach PhotoActivity
        // in the same shape.
        intent.putExtra("packageName", a.getPackageName());
        intent.putExtra("objectName", objectName);
        intent.putExtra("funcName", funcName);
        intent.putExtra("folderName", folderName);
        intent.putExtra("fileName", fileName);
        intent.putExtra("photoSize", photoSize);
        a.startActivity(intent);
    }

    /**
     * 发送消息到默认的Unity控件
     *
     * @param callbackName Unity中的回调方法名
     * @param messageContent 回调的传递消息内容
     */
    public static void javaSendMessageToUnity(final String callbackName, final String messageContent) {
        // When no Unity activity exists, the message is dropped silently, with no error or retry.
        if (UnityPlayer.currentActivity != null)  //判空
        {
            //在主线程执行
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Every SDK-driven reply in this class targets the Unity object named exactly
                    // QuickSDKManager, so the scene must contain an object with that name.
                    UnityPlayer.UnitySendMessage("QuickSDKManager", callbackName, messageContent);
                }
            });
        }
    }

    /**
     * 发送消息到指定的Unity控件
     *
     * @param objectName Unity中的控件名
     * @param callbackName Unity中的回调方法名
     * @param messageContent 回调的传递消息内容
     */
    public static void javaSendMessageToUnity(final String objectName, final String callbackName, final String messageContent) {
        // Same null check and UI-thread posting as the two-argument overload, but the caller
        // chooses the Unity object.
        if (UnityPlayer.currentActivity != null)  //判空
        {
            //在主线程执行
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UnityPlayer.UnitySendMessage(objectName, callbackName, messageContent);
                }
            });
        }
    }

    /**
     * 完成新手引导
     */
    public static void eventGuideComplete() {
        // Reports tutorial completion through two SDK calls, both passing true.
        sdkInstance.completeTutorial(true);
        sdkInstance.logCompleteTutorialEvent(true);
    }

    /**
     * 达成指定难度，level为难度的名称
     *
     * @param level 难度名称
     */
    public static void eventLevelComplete(String level) {
        // Builds a one-entry map. For example, level "Hard" gives {af_level=Hard} for the event
        // af_level_achieved, and the same name then goes to logAchieveLevelEvent.
        Map<String, Object> afLevel = new HashMap<>();
        afLevel.put("af_level", level);
        sdkInstance.appsFlyerEvent("af_level_achieved", afLevel);
        sdkInstance.logAchieveLevelEvent(level);
    }

    /**
     * 登录，type决定使用哪种登录方式
     *
     * @param type 登录方式
     */
    public static void login(int type) {
        Log.d(TAG, "login");
        // Type codes: 0 is freeLogin, 6 is facebookLogin and 8 is googleLogin. Any other value
        // does nothing and no LoginCallback follows; results arrive later in onLoginFinished.
        if (type == 0) {
            sdkInstance.freeLogin(mActivity);
        } else if (type == 6) {
            sdkInstance.facebookLogin(mActivity);
        } else if (type == 8) {
            sdkInstance.googleLogin(mActivity);
        }
    }

    /**
     * Parses JSON with the string keys roleId, roleName, roleLevel, serverId and vipLevel, then
     * reports the role twice: once as a submission under the current user's uid and once as an
     * update. A missing key throws JSONException, which is only printed, so nothing is reported.
     */
    public static void submitRoleInfo(String roleInfoJson) {
        try {
            JSONObject roleObject = new JSONObject(roleInfoJson);
            QGRoleInfo roleInfo = new QGRoleInfo();

            roleInfo.setRoleId(roleObject.getString("roleId"));
            roleInfo.setRoleName(roleObject.getString("roleName"));
            roleInfo.setRoleLevel(roleObject.getString("roleLevel"));
            roleInfo.setServerId(roleObject.getString("serverId"));
            roleInfo.setServerName(roleObject.getString("serverId"));
            roleInfo.setVipLevel(roleObject.getString("vipLevel"));
            // Takes the uid of the SDK's current user, so this call belongs after a successful
            // login.
            sdkInstance.submitRoleInfo(sdkInstance.getUser().getUid(), roleInfo);
            sdkInstance.updateRoleInfo(true, roleInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 账号登出
     */
    public static void logout() {
        sdkInstance.logout(mActivity);
    }

    /**
     * 绑定账号，type决定使用哪种绑定方式
     *
     * @param type 绑定方式
     */
    public static void bindAccount(int type) {
        // The listener is installed on every call before bindUser, so the result of this bind
        // comes through it as BindAccountCallback.
        sdkInstance.setUserBindCallback(new QuickGameManager.QGUserBindCallback() {
            @Override
            public void onBindInfoChanged(String uid, boolean isBindUnBindSuccess, QGUserBindInfo userBindInfo) {
                Log.d(TAG, "onBindInfoChanged isBindUnBindSuccess " + isBindUnBindSuccess);
                // A failed bind or unbind sends nothing to Unity.
                if (isBindUnBindSuccess) {
                    QGUserData user = sdkInstance.getUser();

                    String accountId = uid;
                    String token = user.getToken();
                    String username = user.getUserName();
                    // Same codes as onLoginFinished, except that the guest code 1 is never
                    // produced here; Google wins when both accounts are bound.
                    String platform = "99"; //google 4  facebook 3
                    if (userBindInfo.isBindGoogle()) {
                        platform = "4";
                    } else if (userBindInfo.isBindFacebook()) {
                        platform = "3";
                    }

                    // Same LoginResult shape as a login reply, so Unity can parse both alike; the
                    // fourth argument is always "0".
                    LoginResult result = new LoginResult(accountId, username, SDK_PID, "0", token, platform, deviceId);
                    javaSendMessageToUnity("BindAccountCallback", result.toString());
                }
            }

            @Override
            public void onexitUserCenter() {

            }
        });
        // Type 1 maps to "6" and every other value to "8", the same codes login uses for
        // facebookLogin and googleLogin.
        String bindType = "6";
        if (type == 1)//bind Facebook
        {
            bindType = "6";
        } else {
            bindType = "8";
        }
        sdkInstance.bindUser(bindType);
    }

    /**
     * 支付，金额由configId决定
     *
     * @param payInfoJson 支付需要的消息
     */
    public static void pay(String payInfoJson) {
        Log.d(TAG, "pay");

        // Every field starts as an empty string. If any getString call throws, no order is built:
        // the payment fails with the configId read so far, or "".
        String accountId = "", goodsId = "", priceInfo = "", price = "", currency = "", serverId = "", roleId = "", roleLevel = "", roleName = "", vipLevel = "", tradeNo = "", callbackUrl = "", extrasParam = "";
        // Declared apart from the others so the catch block can still report whatever configId was
        // read before the failure.
        String configId = "";
        try {
            JSONObject resultObject = new JSONObject(payInfoJson);
            //配置ID
            configId = resultObject.getString("configId");
            //商品Id
            goodsId = resultObject.getString("goodsId");
            //价格与货币
            priceInfo = resultObject.getString("productPrice");
            currency = resultObject.getString("currency");
            //服务器ID
            serverId = resultObject.getString("serverId");
            //角色Id
            roleId = resultObject.getString("roleId");
            //角色等级
            roleLevel = resultObject.getString("roleLevel");
            //角色名字
            roleName = resultObject.getString("roleName");
            //角色Vip等级
            vipLevel = resultObject.getString("vipLevel");
            //我司交易Id
            tradeNo = resultObject.getString("tradeNo");
            //回调地址
            callbackUrl = resultObject.getString("callbackUrl");
            //玩家Id
            accountId = resultObject.getString("accountId");
            // Fields are joined with underscores in a fixed order. For example, accountId a1,
            // deviceId d9, configId c5, productPrice 4.99, roleId r2 and serverId s3 give
            // "a1_d9_c5_4.99_r2_s3". productPrice is used only here.
            extrasParam = accountId + "_" + deviceId + "_" + configId + "_" + priceInfo + "_" + roleId + "_" + serverId;
        } catch (JSONException e) {
            e.printStackTrace();
            // For example, if goodsId is missing, configId is already set, so Unity receives
            // "[*]c5[*]Failure[*]" followed by the parser message, with an empty order id.
            sendPayConfigId = configId;
            getInstance().onPayFailed("", "", e.getMessage());
            return;
        }
        sendPayConfigId = configId;
        QGOrderInfo orderInfo = new QGOrderInfo();
        //订单标题使用配置ID
        orderInfo.setOrderSubject(configId);
        orderInfo.setProductOrderId(tradeNo);
        //货币
        orderInfo.setSuggestCurrency(currency);
        orderInfo.setGoodsId(goodsId);
        //金额
        orderInfo.setAmount(Constants.googlePayMap.get(configId));
        orderInfo.setExtrasParams(extrasParam);
        orderInfo.setCallbackURL(callbackUrl);//回调地址

        QGRoleInfo roleInfo = new QGRoleInfo();
        roleInfo.setRoleId(roleId);
        roleInfo.setServerName(serverId);
        roleInfo.setServerId(serverId);
        roleInfo.setRoleLevel(roleLevel);
        roleInfo.setRoleName(roleName);
        roleInfo.setVipLevel(vipLevel);

        Log.d(TAG, "pay param: " + orderInfo.getGoodsId() + " amount:" + orderInfo.getAmount());
        // Saved for onPaySuccess, which logs the purchase with these values.
        tempPayId = configId;
        tempPayCurrency = currency;
        tempPayPrice = orderInfo.getAmount();
        isPay = true;
        // The singleton is the payment callback; the outcome comes back through onPaySuccess,
        // onPayFailed or onPayCancel.
        sdkInstance.pay(mActivity, orderInfo, roleInfo, getInstance());
    }

    /**
     * Static so they carry over from the static pay call to the instance callback; each pay
     * overwrites them.
     */
    static String tempPayId = "";
    static String tempPayCurrency = "";
    static double tempPayPrice = 0;

    /**
     * SDK初始化回调
     *
     * @param isSuccess   是否初始化成功，true初始化成功，false初始化失败
     * @param responseMsg 初始化的原因
     */
    @Override
    public void onInitFinished(boolean isSuccess, String responseMsg) {
        // The init result is only logged; nothing is sent to Unity either way.
        if (isSuccess) {
            Log.d(TAG, "init success");
        } else {
            Log.d(TAG, "init failed " + responseMsg);
        }
    }

    /**
     * 登录回调
     *
     * @param qgUserData 用户数据
     * @param data       登录结果，data.getStateCode() == 1为成功
     */
    @Override
    public void onLoginFinished(QGUserData qgUserData, QGUserHolder data) {
        // State 1 is success, 2 is cancel and 3 is failure; any other code sends nothing to Unity.
        int stateCode = data.getStateCode();
        if (stateCode == 1) {
            Log.d(TAG, "quick login success");
            String accountId = qgUserData.getUid();
            String token = qgUserData.getToken();
            String username = qgUserData.getUserName();
            //1 guest   3 facebook  4 google  99 other
            String platform = "99";
            // A guest gets "1", but the bind check below overrides it, so a guest with a bound
            // Google account reports "4"; an unbound non-guest stays "99".
            if (qgUserData.isGuest()) {
                platform = "1";
            }
            QGUserBindInfo bindInfo = sdkInstance.getUserBindInfo();
            if (bindInfo.isBindGoogle()) {
                platform = "4";
            } else if (bindInfo.isBindFacebook()) {
                platform = "3";
            }
            LoginResult result = new LoginResult(accountId, username, SDK_PID, "0", token, platform, deviceId);
            javaSendMessageToUnity("LoginCallback", result.toString());
        } else if (data.getStateCode() == 2) {
            Log.e(TAG, "login cancel");
            javaSendMessageToUnity("LoginCallback", "2");//取消
        } else if (data.getStateCode() == 3) {
            Log.e(TAG, "login failed");
            // The failure payload is "1" followed directly by the SDK message, so "timeout" gives
            // "1timeout". Cancel is the bare "2" and success is the LoginResult string.
            javaSendMessageToUnity("LoginCallback", "1" + data.getMsg());//失败
        }
    }

    /**
     * 登出回调
     */
    @Override
    public void onLogout() {
        // Unity receives LogoutCallback with an empty payload.
        Log.e(TAG, "onLogout success");
        javaSendMessageToUnity("LogoutCallback", "");
    }

    /**
     * Google订阅回调
     *
     * @param productID        商品ID
     * @param purchaseToken    凭据
     * @param status           校验
     * @param needDealResponse 需要处理消息通知
     */
    @Override
    public void onGooglePlaySub(String productID, String purchaseToken, boolean status, boolean needDealResponse) {

    }

    /**
     * 订单支付成功回调
     *
     * @param googleOrder  订单ID
     * @param googleSign   订单号
     * @param googleJson   综合信息的JSON，发送给服务器，可用于BI等后台
     * @param googleProId  商品ID
     */
    @Override
    public void onPaySuccess(String googleOrder, String googleSign, String googleJson, String googleProId) {
        Log.d(TAG, "onPaySuccess");
        isPay = false;
        // The message is orderId[*]configId[*]Success, for example "o1[*]c5[*]Success", where the
        // config id is the one saved by the latest pay call.
        javaSendMessageToUnity("PayCompleteCallback", googleOrder + "[*]" + sendPayConfigId + "[*]" + "Success");
        // Logged after Unity is notified, using the values stored by pay; failure and cancel log
        // no purchase event.
        sdkInstance.logPurchaseEvent(tempPayId, tempPayCurrency, tempPayPrice);
    }

    /**
     * 订单支付失败回调
     *
     * @param googleOrder  订单ID
     * @param googleSign   订单号
     * @param googlePro    错误信息
     */
    @Override
    public void onPayFailed(String googleOrder, String googleSign, String googlePro) {
        Log.e(TAG, "onPayFailed orderId：" + googleOrder + "  orderNo: " + googleSign + " errorMessage: " + googlePro);
        isPay = false;
        // Adds the error text as a fourth field after Failure; the second parameter is only
        // logged.
        javaSendMessageToUnity("PayCompleteCallback", googleOrder + "[*]" + sendPayConfigId + "[*]" + "Failure" + "[*]" + googlePro);
    }

    /**
     * 订单支付取消回调
     *
     * @param googleOrder  订单ID
     * @param googleSign   订单号
     * @param googlePro    错误信息
     */
    @Override
    public void onPayCancel(String googleOrder, String googleSign, String googlePro) {
        Log.d(TAG, "onPayCancel orderId：" + googleOrder + "  orderNo: " + googleSign + " errorMessage: " + googlePro);
        isPay = false;
        // Sends the bare word Cancel, with no order or config id in the payload.
        javaSendMessageToUnity("PayCompleteCallback", "Cancel");
    }

    /**
     * 分享图片
     *
     * @param type 0 Instagram     1 FaceBook
     * @param path 图片的完整路径
     */
    public static void shareImage(int type, String path) {
        // Type 1 sends to one app package and any other type to the other. Both branches stop
        // silently when the file is missing, and any exception reports "2" through
        // ShareImageErrorCallback.
        if (type == 1) {
            Intent intent = new Intent();
            try {
                File file = new File(path);
                if (!file.exists()) return;
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("image/*");
                Uri uri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    uri = FileProvider.getUriForFile(mActivity.getApplicationContext(), mActivity.getPackageName() + ".FILE_PROVIDER", file);
                } else {
                    uri = Uri.fromFile(file);
                }
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                // Restricting the intent to one package makes startActivity throw when that app is
                // not installed, and the catch turns this into ShareImageErrorCallback "2".
                intent.setPackage("com.facebook.katana");
                mActivity.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
                javaSendMessageToUnity("ShareImageErrorCallback", "2");
            }
        } else {
            Intent intent = new Intent();
            try {
                File file = new File(path);
                if (!file.exists()) return;
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("image/*");
                Uri uri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    uri = FileProvider.getUriForFile(mActivity.getApplicationContext(), "com.calranor.dance.beatparty.sg" + ".FILE_PROVIDER", file);
                } else {
                    uri = Uri.fromFile(file);
                }
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.setPackage("com.instagram.android");
                mActivity.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
                javaSendMessageToUnity("ShareImageErrorCallback", "2");
            }
        }

    }

    /**
     * 跳转到APP的详情界面，用于手动给APP授权
     */
    public static void ToPhotoPermission() {
        Activity activity = UnityPlayer.currentActivity;
        // Opens the system settings page for this app, where the user can grant permissions by
        // hand; nothing is reported to Unity.
        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        intent.setData(uri);
        activity.startActivity(intent);
    }

    /**
     * 重启App
     */
    public static void restart() {
        Activity activity = UnityPlayer.currentActivity;
        // Wraps the app's own launch intent; FLAG_IMMUTABLE is required for apps targeting Android
        // 12 (API 31) and later.
        PendingIntent pi = PendingIntent.getActivity(activity, 0,
                activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName()),
                PendingIntent.FLAG_IMMUTABLE);
        AlarmManager mgr = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // The alarm fires 200 ms later, after the process below has been killed, so the system
        // relaunches the app from scratch.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 200, pi);
        activity.finish();
        // Killing the process right after finish drops all static state in this class, so Init
        // must run again after the restart.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
