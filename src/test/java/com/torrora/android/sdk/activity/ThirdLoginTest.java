/*
 * Robolectric tests of the Facebook and Google screens the SDK opens for login types 6 and 8 and
 * bind types 1 and 2, with the sign-in service played by hand. Each screen's outgoing request is
 * answered through receiveResult: RESULT_OK with userId, userName and token extras,
 * RESULT_CANCELED, or RESULT_FIRST_USER with a message extra. The game hears back through
 * LoginCallback or BindAccountCallback, whose JSON reports accountType "3" for Facebook and "4"
 * for Google. A cancel sends "2" and a failure sends "1" plus the message.
 */
package com.torrora.android.sdk.activity;

import static com.calranor.sdk.SDKManagerTest.last;
import static com.calranor.sdk.SDKManagerTest.lastJson;
import static com.calranor.sdk.SDKManagerTest.startUnity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.calranor.sdk.SDKManager;
import com.torrora.android.sdk.QuickGameManager;
import com.torrora.android.sdk.SDKConfig;
import com.torrora.android.sdk.login.HWLoginActivity;
import com.torrora.android.sdk.model.UserInfoManager;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThirdLoginTest {
    private Activity unity;

    @Before
    public void initAsUnityDoes() throws ReflectiveOperationException {
        unity = startUnity();
    }

    /** Opens the login screen that the SDK started from the game's activity. */
    private Activity open(Class<? extends Activity> screen) {
        Intent intent = shadowOf(unity).getNextStartedActivity();
        // The SDK must have started exactly this screen class from the game activity.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Plays the sign-in service: answers the request the screen started. */
    private static void signIn(Activity screen, int resultCode, Intent data) {
        Intent request = shadowOf(screen).getNextStartedActivity();
        // The sign-in request is implicit, with no component; the helper asserts only that, then
        // answers it.
        assertNull(request.getComponent());
        shadowOf(screen).receiveResult(request, resultCode, data);
    }

    private static Intent account(String id) {
        return new Intent().putExtra("userId", id).putExtra("userName", "Ann").putExtra("token", "t-" + id);
    }

    private static String unique(String prefix) {
        // A fresh id per call keeps accounts the server holds from earlier tests from matching.
        return prefix + System.nanoTime();
    }

    @Test
    public void facebookLoginKeepsOneAccountPerFacebookId() throws Exception {
        String id = unique("fb");
        // Type 6 opens the Facebook screen; type 8, below, opens the Google one.
        SDKManager.login(6);
        signIn(open(FacebookLoginActivity.class), Activity.RESULT_OK, account(id));
        JSONObject first = lastJson("SDKManager.LoginCallback");
        assertEquals("3", first.getString("accountType"));

        SDKManager.login(6);
        Activity screen = open(FacebookLoginActivity.class);
        signIn(screen, Activity.RESULT_OK, account(id));
        // The same Facebook id logs into the same account, and the screen closes after reporting.
        assertEquals(first.getString("cuid"), lastJson("SDKManager.LoginCallback").getString("cuid"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void facebookCancelAndFailure() {
        SDKManager.login(6);
        signIn(open(FacebookLoginActivity.class), Activity.RESULT_CANCELED, null);
        assertEquals("SDKManager.LoginCallback(2)", last());
        SDKManager.login(6);
        // RESULT_FIRST_USER carries the failure, and its message follows the "1".
        signIn(open(FacebookLoginActivity.class), Activity.RESULT_FIRST_USER, new Intent().putExtra("message", "no network"));
        assertEquals("SDKManager.LoginCallback(1no network)", last());
    }

    @Test
    public void googleLoginAndFailureMessage() throws Exception {
        SDKManager.login(8);
        signIn(open(GoogleLoginActivity.class), Activity.RESULT_OK, account(unique("g")));
        assertEquals("4", lastJson("SDKManager.LoginCallback").getString("accountType"));
        SDKManager.login(8);
        signIn(open(GoogleLoginActivity.class), Activity.RESULT_FIRST_USER, new Intent().putExtra("message", "no network"));
        assertEquals("SDKManager.LoginCallback(1no network)", last());
    }

    @Test
    public void storedLoginLogsInWithoutSignInWhenAutoLoginIsOn() throws Exception {
        SDKManager.login(0);
        String guest = lastJson("SDKManager.LoginCallback").getString("cuid");
        // With noLoginView and a stored guest login, the Facebook screen starts no sign-in and
        // logs the guest back in.
        QuickGameManager.getInstance().setSdkConfig(new SDKConfig.Builder().noLoginView().build());
        SDKManager.login(6);
        Activity screen = open(FacebookLoginActivity.class);
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals(guest, lastJson("SDKManager.LoginCallback").getString("cuid"));

        // A stored token the server does not know makes auto login fail, so the Google screen
        // falls back to sign-in and a new account.
        UserInfoManager.getInstance().saveUserInfo(guest, "unknown token");
        UnityPlayer.messages.clear();
        SDKManager.login(8);
        signIn(open(GoogleLoginActivity.class), Activity.RESULT_OK, account(unique("g")));
        assertNotEquals(guest, lastJson("SDKManager.LoginCallback").getString("cuid"));
    }

    @Test
    public void withTheLoginViewOnAFailedSignInOpensIt() {
        // With noAutoLogin set, a cancelled sign-in opens HWLoginActivity instead of answering the
        // game.
        QuickGameManager.getInstance().setSdkConfig(new SDKConfig.Builder().noAutoLogin().build());
        SDKManager.login(6);
        Activity screen = open(FacebookLoginActivity.class);
        signIn(screen, Activity.RESULT_CANCELED, null);
        assertEquals(HWLoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(UnityPlayer.messages.isEmpty());
    }

    @Test
    public void bindingLinksThePlatformToTheGuestAccount() throws Exception {
        SDKManager.login(0);
        String guest = lastJson("SDKManager.LoginCallback").getString("cuid");
        // Bind type 1 links a Facebook id to the guest: the cuid stays the guest's while
        // accountType turns "3".
        SDKManager.bindAccount(1);
        signIn(open(FacebookLoginActivity.class), Activity.RESULT_OK, account(unique("fb")));
        JSONObject bound = lastJson("SDKManager.BindAccountCallback");
        assertEquals(guest, bound.getString("cuid"));
        assertEquals("3", bound.getString("accountType"));

        SDKManager.login(0);
        // Later guest logins report the bound platform's type.
        assertEquals("3", lastJson("SDKManager.LoginCallback").getString("accountType"));

        SDKManager.bindAccount(2);
        signIn(open(GoogleLoginActivity.class), Activity.RESULT_OK, account(unique("g")));
        // Binding Google as well makes the reported type "4".
        assertEquals("4", lastJson("SDKManager.BindAccountCallback").getString("accountType"));
    }

    @Test
    public void anIdLinkedToAnotherAccountIsNotBound() {
        String taken = unique("fb");
        SDKManager.login(6);
        signIn(open(FacebookLoginActivity.class), Activity.RESULT_OK, account(taken));
        // The id is now linked to the account just logged out, so the guest login that follows
        // belongs to a different account.
        SDKManager.logout();
        SDKManager.login(0);
        UnityPlayer.messages.clear();
        SDKManager.bindAccount(1);
        signIn(open(FacebookLoginActivity.class), Activity.RESULT_OK, account(taken));
        // Binding an id linked elsewhere sends no callback at all, and the bind info shows no
        // Facebook link.
        assertTrue(UnityPlayer.messages.isEmpty());
        assertTrue(!QuickGameManager.getInstance().getUserBindInfo().isBindFacebook());
    }
}
