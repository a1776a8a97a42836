/*
 * Robolectric tests that call SDKManager's and QuickSDKManager's static bridge methods as Unity
 * would. They then check the UnityPlayer.messages list, the Android log, the accounts and orders
 * QGServer.get() holds, and the intents or alarms the game activity started. Each message reads
 * Object.Method(argument), which last, lastJson and unpaidOrder take apart by prefix. startUnity,
 * last and lastJson are static so the photo and third-party login tests can reuse them.
 */
package com.calranor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.torrora.android.sdk.QuickGameManager;
import com.torrora.android.sdk.bean.QGOrderInfo;
import com.torrora.android.sdk.http.QGServer;
import com.torrora.android.sdk.model.QGUserHolder;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SDKManagerTest {
    private Activity unity;

    @Before
    public void initAsUnityDoes() throws ReflectiveOperationException {
        unity = startUnity();
    }

    /**
     * Starts the game's activity and calls Init as Unity does. FileProvider caches its roots in a
     * static map, while each test has a new external files folder: the cache is emptied first.
     */
    public static Activity startUnity() throws ReflectiveOperationException {
        // getDeclaredField throws NoSuchFieldException if FileProvider has no field of that name,
        // which fails every test at setup.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // setup() takes the activity through create, start and resume, so Init gets a running
        // activity as in the game.
        Activity unity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // Emptied before Init, so anything Init sends is kept and nothing from an earlier test is.
        UnityPlayer.messages.clear();
        SDKManager.getInstance().Init(unity);
        return unity;
    }

    public static String last() {
        List<String> messages = UnityPlayer.messages;
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    /** The LoginResult JSON of the last message, which must go to object.method. */
    public static JSONObject lastJson(String objectMethod) throws Exception {
        String message = last();
        assertTrue(message, message.startsWith(objectMethod + "("));
        // Cuts off the prefix and the closing bracket: for "SDKManager.LoginCallback({...})" the
        // prefix is 24 characters plus "(", so the JSON starts at index 25.
        return new JSONObject(message.substring(objectMethod.length() + 1, message.length() - 1));
    }

    static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.contains(text)) return true;
        }
        return false;
    }

    @Test
    public void initThenGuestLoginGivesTheSameAccountAgain() throws Exception {
        assertTrue(logged("init success"));
        // Type 0 is the guest login: the result reports accountType "1", the device's id and the
        // token QuickGameManager now holds.
        SDKManager.login(0);
        JSONObject result = lastJson("SDKManager.LoginCallback");
        assertEquals("1", result.getString("accountType"));
        assertEquals("101", result.getString("pid"));
        assertEquals("0", result.getString("cpChannelid"));
        assertEquals(QuickGameManager.getInstance().getDeviceId(unity), result.getString("deviceId"));
        assertNotEquals("", result.getString("deviceId"));
        assertEquals(QuickGameManager.getInstance().getUser().getToken(), result.getString("token"));

        // A second guest login must give back the same cuid, not a new account.
        SDKManager.login(0);
        assertEquals(result.getString("cuid"), lastJson("SDKManager.LoginCallback").getString("cuid"));

        UnityPlayer.messages.clear();
        SDKManager.login(3);
        assertTrue(UnityPlayer.messages.isEmpty());
    }

    @Test
    public void logoutForgetsTheUser() {
        SDKManager.login(0);
        // After logout the callback carries an empty argument and QuickGameManager holds no user.
        SDKManager.logout();
        assertEquals("SDKManager.LogoutCallback()", last());
        assertNull(QuickGameManager.getInstance().getUser());
    }

    @Test
    public void submitRoleInfoReachesTheServerAndBadJsonSubmitsNothing() {
        SDKManager.login(0);
        String uid = QuickGameManager.getInstance().getUser().getUid();
        SDKManager.submitRoleInfo("{\"roleId\":\"r1\",\"roleName\":\"Mia\",\"roleLevel\":\"3\",\"serverId\":\"s1\",\"vipLevel\":\"0\"}");
        // Read from the server's account, so this proves the role was sent, not just parsed.
        List<com.torrora.android.sdk.bean.QGRoleInfo> roles = QGServer.get().getAccount(uid).roles;
        assertEquals(1, roles.size());
        assertEquals("Mia", roles.get(0).getRoleName());

        // JSON missing most role keys and text that is not JSON both leave the role count at one,
        // so neither was submitted.
        SDKManager.submitRoleInfo("{\"roleId\":\"r2\"}");
        SDKManager.submitRoleInfo("not json");
        assertEquals(1, QGServer.get().getAccount(uid).roles.size());
    }

    /**
     * The order below comes out at 4.99 although productPrice says 0.99, so the amount follows
     * configId 1002, not this field.
     */
    static final String PAY = "{\"configId\":\"1002\",\"goodsId\":\"g1\",\"productPrice\":\"0.99\",\"currency\":\"USD\","
            + "\"serverId\":\"s1\",\"roleId\":\"r1\",\"roleLevel\":\"3\",\"roleName\":\"Mia\",\"vipLevel\":\"0\","
            + "\"tradeNo\":\"t1\",\"callbackUrl\":\"cb\",\"accountId\":\"a1\"}";

    /** The order id and the order the server keeps for the last PayCompleteCallback failure. */
    static QGOrderInfo unpaidOrder(String object) {
        String message = last();
        String prefix = object + ".PayCompleteCallback(";
        // Every pay in these tests ends with this failure once the server has made the order, so
        // the order can still be looked up.
        assertTrue(message, message.startsWith(prefix)
                && message.endsWith("[*]1002[*]Failure[*]Google Play billing is not available)"));
        // The order id is the text between the prefix and the first "[*]":
        // "SDKManager.PayCompleteCallback(o9[*]1002..." gives "o9".
        return QGServer.get().getOrder(message.substring(prefix.length(), message.indexOf("[*]")));
    }

    @Test
    public void payMakesAnOrderAtTheTablePriceAndTheStoreAnswersUnpaid() {
        SDKManager.login(0);
        SDKManager.pay(PAY);
        QGOrderInfo order = unpaidOrder("SDKManager");
        assertEquals(4.99, order.getAmount(), 0);
        // The extras join accountId, device id, configId, productPrice, roleId and serverId with
        // "_", in that order.
        assertEquals("a1_" + QuickGameManager.getInstance().getDeviceId(unity) + "_1002_0.99_r1_s1", order.getExtrasParams());
    }

    @Test
    public void payDataWithAMissingKeyOrNoJsonFailsWithoutAnOrder() {
        SDKManager.login(0);
        // With callbackUrl gone, the order id is empty, configId still appears, and the reason is
        // org.json's text for the missing key.
        SDKManager.pay(PAY.replace(",\"callbackUrl\":\"cb\"", ""));
        assertEquals("SDKManager.PayCompleteCallback([*]1002[*]Failure[*]No value for callbackUrl)", last());
        SDKManager.pay("not json");
        // Text that is not JSON gives no configId either, so both leading fields are empty.
        assertTrue(last(), last().startsWith("SDKManager.PayCompleteCallback([*][*]Failure[*]"));
    }

    @Test
    public void payResultFormats() {
        SDKManager.login(0);
        SDKManager.pay(PAY);
        // Called as the store's listener would be, right after pay: the order id comes from this
        // call, and configId 1002 from the pay data.
        SDKManager.getInstance().onPaySuccess("o1", "sku", "p", "detail");
        assertEquals("SDKManager.PayCompleteCallback(o1[*]1002[*]Success)", last());
        // The purchase is logged with configId, currency and the 4.99 table price, not
        // productPrice.
        assertTrue(logged("logPurchaseEvent 1002 USD 4.99"));
        SDKManager.getInstance().onPayCancel("o1", "sku", "p");
        assertEquals("SDKManager.PayCompleteCallback(Cancel)", last());
    }

    @Test
    public void loginStateCodes() {
        QGUserHolder holder = new QGUserHolder();
        holder.setStateCode(2);
        SDKManager.getInstance().onLoginFinished(null, holder);
        assertEquals("SDKManager.LoginCallback(2)", last());
        holder.setStateCode(3);
        holder.setMsg("timeout");
        SDKManager.getInstance().onLoginFinished(null, holder);
        // Code 3 becomes "1" followed by the message: "1" + "timeout" gives "1timeout".
        assertEquals("SDKManager.LoginCallback(1timeout)", last());
        UnityPlayer.messages.clear();
        holder.setStateCode(4);
        SDKManager.getInstance().onLoginFinished(null, holder);
        assertTrue(UnityPlayer.messages.isEmpty());
    }

    @Test
    public void googleBindingWinsOverFacebookAndGuest() throws Exception {
        SDKManager.login(0);
        String uid = QuickGameManager.getInstance().getUser().getUid();
        // Both platforms are bound straight on the server, not through a sign-in screen.
        QGServer.get().bind(uid, "facebook", "fb-" + uid);
        QGServer.get().bind(uid, "google", "g-" + uid);
        SDKManager.login(0);
        // With both bound, the guest login reports "4", the Google type, over Facebook's "3".
        assertEquals("4", lastJson("SDKManager.LoginCallback").getString("accountType"));
    }

    @Test
    public void eventsAreLoggedWithTheirValues() {
        // Each event is logged under two names; the level also goes in as the map {af_level=12}.
        SDKManager.eventGuideComplete();
        SDKManager.eventLevelComplete("12");
        assertTrue(logged("completeTutorial true"));
        assertTrue(logged("logCompleteTutorialEvent true"));
        assertTrue(logged("af_level_achieved {af_level=12}"));
        assertTrue(logged("logAchieveLevelEvent 12"));
    }

    @Test
    public void checkAndGetPermissionAnswersOrRequests() {
        SDKManager.CheckAndGetPermission(Manifest.permission.RECORD_AUDIO);
        // Without the permission, the bridge asks for it with request code 4097 and answers
        // nothing yet.
        assertEquals(4097, shadowOf(unity).getLastRequestedPermission().requestCode);
        assertTrue(UnityPlayer.messages.isEmpty());

        shadowOf(unity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        SDKManager.CheckAndGetPermission(Manifest.permission.RECORD_AUDIO);
        // Once granted, the same call answers at once with the permission's name.
        assertEquals("SDKManager.GetPermissionCallBack(android.permission.RECORD_AUDIO)", last());
    }

    @Test
    public void toPhotoPermissionOpensTheAppDetails() {
        SDKManager.ToPhotoPermission();
        Intent intent = shadowOf(unity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        // The settings screen opened is the app details page for the app's own package.
        assertEquals("package:com.calranor.dance.beatparty.sg", intent.getDataString());
    }

    static File image(File dir) throws Exception {
        File file = new File(dir, "shot.png");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{1, 2, 3});
        }
        return file;
    }

    @Test
    public void shareImageSendsAContentUriToFacebook() throws Exception {
        File file = image(unity.getExternalFilesDir(null));
        SDKManager.shareImage(1, file.getPath());
        Intent intent = shadowOf(unity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        // Type 1 targets the com.facebook.katana package; type 0, in the QuickSDKManager test,
        // targets com.instagram.android.
        assertEquals("com.facebook.katana", intent.getPackage());
        Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file goes out as a content Uri from this provider authority, not as a file path.
        assertEquals("com.calranor.dance.beatparty.sg.fileprovider", uri.getAuthority());

        SDKManager.shareImage(0, new File(file.getParent(), "missing.png").getPath());
        assertNull(shadowOf(unity).getNextStartedActivity());
        assertTrue(UnityPlayer.messages.isEmpty());

        // A file that exists but sits in the cache folder gets error code 2 instead of a share.
        SDKManager.shareImage(0, image(unity.getCacheDir()).getPath());
        assertEquals("SDKManager.ShareImageErrorCallback(2)", last());
    }

    @Test
    public void quickSdkManagerBridgesTheSameJobs() throws Exception {
        // QuickSDKManager runs the same jobs on its own Init and prefixes each message with its
        // own class name.
        QuickSDKManager.getInstance().Init(unity);
        QuickSDKManager.login(0);
        JSONObject result = lastJson("QuickSDKManager.LoginCallback");
        assertEquals("1", result.getString("accountType"));
        QuickSDKManager.submitRoleInfo("{\"roleId\":\"r1\",\"roleName\":\"Mia\",\"roleLevel\":\"3\",\"serverId\":\"s1\",\"vipLevel\":\"0\"}");
        assertEquals("Mia", QGServer.get().getAccount(result.getString("cuid")).roles.get(0).getRoleName());
        QuickSDKManager.pay(PAY);
        assertEquals(4.99, unpaidOrder("QuickSDKManager").getAmount(), 0);
        QuickSDKManager.pay(PAY.replace(",\"accountId\":\"a1\"", ""));
        assertEquals("QuickSDKManager.PayCompleteCallback([*]1002[*]Failure[*]No value for accountId)", last());
        QuickSDKManager.eventLevelComplete("5");
        assertTrue(logged("logAchieveLevelEvent 5"));
        QuickSDKManager.logout();
        assertEquals("QuickSDKManager.LogoutCallback()", last());

        // Files in a subfolder of external files are shared too; this bridge uses the
        // .FILE_PROVIDER authority, not .fileprovider.
        QuickSDKManager.shareImage(0, image(unity.getExternalFilesDir("shots")).getPath());
        Intent intent = shadowOf(unity).getNextStartedActivity();
        assertEquals("com.instagram.android", intent.getPackage());
        assertEquals("com.calranor.dance.beatparty.sg.FILE_PROVIDER", ((Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
    }

    @Test
    public void quickSdkManagerRestartSetsAnAlarmAndFinishes() {
        QuickSDKManager.restart();
        AlarmManager alarms = (AlarmManager) unity.getSystemService(Context.ALARM_SERVICE);
        // The alarm's PendingIntent must hold an intent that starts UnityPlayerActivity again.
        Intent launch = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(UnityPlayerActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue(unity.isFinishing());
    }
}
