/*
 * Robolectric tests that drive the SDK's email, guest, registration, password reset and invite
 * code screens the way a player would. Each test starts from the activity that
 * SDKManagerTest.startUnity returns. Each login screen is launched through HWLoginActivity.start
 * and then built from the intent it queued. The helpers idle the main looper before reading any
 * view and after each click, so fragment changes, dialogs and finish calls are visible to the next
 * assertion. Outcomes are read from three places: the last message UnityPlayer received, the
 * latest alert dialog or toast, and the QGServer singleton with its log. The tests assume
 * UnityPlayer.messages starts empty.
 */
package com.torrora.android.sdk.login

import account.AccountStore
import android.app.Activity
import android.app.AlertDialog
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import app.account.InviteCodeFragment
import app.account.LoginFragment
import app.config.SdkConfig
import app.event.ActionEvent
import app.login.AccountFormView
import app.login.LoginInputView
import app.login.ResetPasswordForm
import callback.InviteCodeCallback
import com.calranor.sdk.SDKManagerTest
import com.torrora.android.sdk.QuickGameManager
import com.torrora.android.sdk.R
import com.torrora.android.sdk.SDKImpl
import com.torrora.android.sdk.http.QGServer
import com.unity3d.player.UnityPlayer
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import util.AccountValidator
import java.time.Duration

/** A caller's activity that hosts InviteCodeFragment. */
class InviteHost : Activity(), InviteCodeCallback {
    /**
     * Every code submitted through the callback, in order, so the invite code test can check what
     * the fragment passed on.
     */
    val codes = mutableListOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fragment goes into android.R.id.content so that the test's findViewById helpers
        // reach its views through the activity.
        fragmentManager.beginTransaction().add(android.R.id.content, InviteCodeFragment()).commit()
    }

    override fun submitCode(code: String) {
        codes += code
    }

    override fun onBack() {}
}

@RunWith(RobolectricTestRunner::class)
class AccountScreensTest {
    /**
     * Used to launch each login screen and as the context for inflating layouts in the form tests.
     */
    private lateinit var game: Activity

    @Before
    fun initAsUnityDoes() {
        game = SDKManagerTest.startUnity()
    }

    /**
     * Runs the tasks already due on the main looper without moving the clock, so countdown ticks
     * need idleFor instead.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun open(agree: Boolean = true): Activity {
        // Robolectric does not launch the activity itself. nextStartedActivity takes the queued
        // intent off the queue, so each open consumes exactly the start it made, and setup runs
        // the screen up to resumed.
        HWLoginActivity.start(game, false)
        val login = Robolectric.buildActivity(HWLoginActivity::class.java, shadowOf(game).nextStartedActivity).setup().get()
        // With the box ticked, actions are not stopped by the agreement dialog, as
        // agreementGatesEveryActionAndIsKept shows.
        if (agree) login.view<CheckBox>(R.id.cb_agree).isChecked = true
        return login
    }

    private fun <T : View> Activity.view(id: Int): T {
        // Idling first lets pending fragment transactions add the view. The !! makes a missing id
        // fail at once.
        idle()
        return findViewById(id)!!
    }

    private fun Activity.text(id: Int) = view<TextView>(id).text.toString()
    private fun Activity.type(id: Int, text: String) = view<EditText>(id).setText(text)
    /**
     * The trailing idle makes the click's effect visible before the caller asserts, whether that
     * is a new fragment, a dialog or finish.
     */
    private fun Activity.click(id: Int) {
        view<View>(id).performClick()
        idle()
    }

    /**
     * Reads the most recently shown alert dialog, so an assertion could still match an older
     * dialog if the action just taken showed none.
     */
    private fun dialog() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()

    /** The code the server last "mailed" to that address. */
    private fun code(email: String) =
        ShadowLog.getLogsForTag("QGServer").last { it.msg.startsWith("code for $email:") }.msg.takeLast(6)

    /**
     * Creates an account directly on the server, bypassing the UI. It sends a type 1 code, reads
     * it back from the log and registers with it. A non-null code must match the stored one.
     */
    private fun account(email: String, password: String) {
        QGServer.get().sendCode(email, 1)
        QGServer.get().register(email, password, code(email), "")
    }

    /**
     * Strips everything up to the first "(" and the final ")". For example,
     * SDKManager.LoginCallback({"cuid":"100001"}) becomes {"cuid":"100001"}.
     */
    private fun loginResult() = UnityPlayer.messages.last().let {
        assertTrue(it, it.startsWith("SDKManager.LoginCallback({"))
        JSONObject(it.substringAfter("(").dropLast(1))
    }

    @Test
    fun emailLogin() {
        account("ann@mail.com", "secret1")
        val login = open()
        login.type(R.id.et_email, "ann")
        login.type(R.id.et_password, "secret1")
        login.click(R.id.btn_login)
        // "ann" fails the client-side check, so only the tip changes and nothing reaches Unity.
        assertEquals(login.getString(R.string.hw_error_email_invalid), login.text(R.id.tv_tips_email))
        assertTrue(UnityPlayer.messages.isEmpty())

        login.type(R.id.et_email, "ann@mail.com")
        login.type(R.id.et_password, "secret2")
        login.click(R.id.btn_login)
        // This text is the ServerException message from QGServer.emailLogin, shown as is. The
        // button must be usable again afterwards.
        assertEquals("wrong password", dialog())
        assertTrue(login.view<View>(R.id.btn_login).isClickable)

        login.type(R.id.et_password, "secret1")
        login.click(R.id.btn_login)
        // Each call reads the last Unity message again. "99" is the account type reported for an
        // email login.
        assertEquals("99", loginResult().getString("accountType"))
        assertEquals(QuickGameManager.getInstance().user.uid, loginResult().getString("cuid"))
        assertEquals(listOf("ann@mail.com"), AccountStore.instance().getSavedAccounts().accounts)
        assertTrue(login.isFinishing)
    }

    @Test
    fun guestLogin() {
        val login = open()
        login.click(R.id.ll_guest_login_new)
        // A guest login reports account type "1".
        assertEquals("1", loginResult().getString("accountType"))
        assertTrue(QuickGameManager.getInstance().user.isGuest)
        assertTrue(login.isFinishing)
    }

    @Test
    fun agreementGatesEveryActionAndIsKept() {
        val login = open(agree = false)
        for (id in listOf(R.id.btn_login, R.id.tv_forgot, R.id.tv_register, R.id.ll_guest_login_new, R.id.ib_guest)) {
            // Tries each of the five entry points with the agreement box unticked.
            login.click(id)
        }
        val shown = ShadowDialog.getShownDialogs().map { shadowOf(it as AlertDialog).message.toString() }
        // getShownDialogs lists every dialog shown during the test. Exactly five agreement
        // messages means each action showed one and nothing else appeared. A dialog that is not an
        // AlertDialog would fail the cast.
        assertEquals(List(5) { login.getString(R.string.sdk_agreement_content3) }, shown)
        assertTrue(login.fragmentManager.findFragmentById(android.R.id.content) is LoginFragment)
        assertTrue(UnityPlayer.messages.isEmpty())

        login.view<CheckBox>(R.id.cb_agree).isChecked = true
        // A fresh screen opened without ticking shows the box checked, so ticking it on one screen
        // carries over to later ones.
        assertTrue(open(agree = false).view<CheckBox>(R.id.cb_agree).isChecked)
    }

    @Test
    fun savedAccounts() {
        AccountStore.instance().saveAccount("one@mail.com")
        assertEquals("one@mail.com", open().text(R.id.et_email))

        AccountStore.instance().saveAccount("two@mail.com")
        val login = open()
        // The most recently saved account is the one prefilled.
        assertEquals("two@mail.com", login.text(R.id.et_email))
        fun rows(): List<View> {
            // Each call opens the dropdown again and so creates a new popup. The list is taken as
            // the first child of the popup's content view.
            login.click(R.id.fl_email_more)
            val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
            val list = (popup.contentView as ViewGroup).getChildAt(0) as ViewGroup
            return List(list.childCount) { list.getChildAt(it) }
        }
        val rows = rows()
        // Rows are listed newest first.
        assertEquals(listOf("two@mail.com", "one@mail.com"), rows.map { it.findViewById<TextView>(R.id.qg_txt_login_item)!!.text.toString() })
        rows[1].findViewById<View>(R.id.qg_txt_login_item)!!.performClick()
        assertEquals("one@mail.com", login.text(R.id.et_email))

        rows()[0].findViewById<View>(R.id.qg_img_login_info_delete)!!.performClick()
        assertEquals(listOf("one@mail.com"), AccountStore.instance().getSavedAccounts().accounts)
    }

    @Test
    fun registerWithTheMailedCode() {
        account("taken@mail.com", "secret1")
        val login = open()
        login.click(R.id.tv_register)
        login.type(R.id.et_email, "taken@mail.com")
        login.click(R.id.btn_send_code)
        // The server refuses a type 1 code for an email that already has an account.
        assertEquals("email taken", dialog())
        assertTrue(login.view<View>(R.id.btn_send_code).isEnabled)

        login.type(R.id.et_email, "new@mail.com")
        login.click(R.id.btn_send_code)
        // Right after sending, the button shows a 59 second countdown and is disabled. After 60
        // seconds of simulated time it shows its label again.
        assertEquals("59s", login.text(R.id.btn_send_code))
        assertFalse(login.view<View>(R.id.btn_send_code).isEnabled)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        assertEquals(login.getString(R.string.hw_msg_email_code), login.text(R.id.btn_send_code))

        login.type(R.id.et_password, "secret1")
        // Gives a code that is sure to be wrong by adding one modulo a million and padding to six
        // digits. For example, 999999 becomes 000000.
        login.type(R.id.et_code, "%06d".format((code("new@mail.com").toInt() + 1) % 1000000))
        login.click(R.id.btn_submit)
        assertEquals("wrong code", dialog())

        login.type(R.id.et_code, code("new@mail.com"))
        login.click(R.id.btn_submit)
        // The server names a registered account after its email, so cuname is the address.
        assertEquals("new@mail.com", loginResult().getString("cuname"))
        assertTrue(login.isFinishing)
    }

    @Test
    fun forgotPasswordThenLogInWithTheNewOne() {
        account("bob@mail.com", "secret1")
        val login = open()
        login.click(R.id.tv_forgot)
        login.type(R.id.et_email, "bob@mail.com")
        // The first submit asks for the reset step. QGServer.resetPassword takes no code but only
        // accepts the new password if a type 4 code was sent to that email first.
        login.click(R.id.tv_submit)

        login.type(R.id.et_password, "secret2")
        login.type(R.id.et_confirm_password, "secret3")
        login.click(R.id.tv_submit)
        assertEquals(login.getString(R.string.hw_error_password_different), dialog())

        login.type(R.id.et_confirm_password, "secret2")
        login.click(R.id.tv_submit)
        // A successful reset returns to the login screen, where the new password works.
        assertTrue(login.fragmentManager.findFragmentById(android.R.id.content) is LoginFragment)
        login.type(R.id.et_email, "bob@mail.com")
        login.type(R.id.et_password, "secret2")
        login.click(R.id.btn_login)
        assertTrue(login.isFinishing)
    }

    @Test
    fun closeAndBackGoBackOneScreenAndLeaveTheLoginViewAsCancelled() {
        val login = open()
        login.click(R.id.tv_forgot)
        // Exit on the reset screen goes back one screen instead of closing the login. The back
        // press that follows does the same.
        login.click(R.id.ib_exit)
        login.click(R.id.tv_forgot)
        login.onBackPressed()
        idle()
        assertTrue(login.fragmentManager.findFragmentById(android.R.id.content) is LoginFragment)
        assertFalse(login.isFinishing)
        assertTrue(UnityPlayer.messages.isEmpty())

        login.click(R.id.ib_exit)
        // Only exit or back on the login screen itself reports cancel to Unity, as
        // LoginCallback(2), and finishes the activity.
        assertEquals(listOf("SDKManager.LoginCallback(2)"), UnityPlayer.messages)
        assertTrue(login.isFinishing)
        val back = open()
        back.onBackPressed()
        idle()
        // The first cancel message is still in the list, so a second screen's back press makes
        // two.
        assertEquals(List(2) { "SDKManager.LoginCallback(2)" }, UnityPlayer.messages)
        assertTrue(back.isFinishing)
    }

    @Test
    fun inviteCodeInACallersActivity() {
        val host = Robolectric.buildActivity(InviteHost::class.java).setup().get() as InviteHost
        host.type(R.id.et_code, "abc")
        // Three characters keep submit disabled, and four are enough to enable it.
        assertFalse(host.view<View>(R.id.tv_submit).isEnabled)
        host.type(R.id.et_code, "abcd")
        host.click(R.id.tv_submit)
        assertEquals(listOf("abcd"), host.codes)

        // The fragment reacts to ActionEvent on the default EventBus. Success shows
        // qg_str_success, and failure shows the event's own message.
        EventBus.getDefault().post(ActionEvent("action.active_invite_code", true, null))
        assertEquals(host.getString(R.string.qg_str_success), ShadowToast.getTextOfLatestToast())
        EventBus.getDefault().post(ActionEvent("action.active_invite_code", false, "code used"))
        assertEquals("code used", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun validatorPatterns() {
        val v = AccountValidator.INSTANCE
        assertTrue(v.isValidEmail("a.b+c@mail.example.com"))
        for (bad in listOf("", "ab", "a@b", "a@b.c", "a b@mail.com", "@mail.com")) assertFalse(bad, v.isValidEmail(bad))
        // Password lengths 6 to 20 pass: 5 and 21 fail, while 6 and 20 pass.
        assertEquals(listOf(false, true, true, false), listOf(5, 6, 20, 21).map { v.isValidPassword("x".repeat(it)) })
        // A code must be exactly six digits. Leading zeros are allowed, but five or seven digits,
        // or any letter, are rejected.
        assertEquals(listOf(true, false, false, false), listOf("012345", "12345", "1234567", "12a456").map { v.isValidCode(it) })
    }

    @Test
    fun loginInputViewChecks() {
        val root = game.layoutInflater.inflate(R.layout.hw_fragment_email_login, null)
        // The form works on a layout that is inflated but never attached to a window.
        val form = LoginInputView(game, root)
        fun tip(id: Int) = root.findViewById<TextView>(id)!!.text.toString()
        val email = root.findViewById<EditText>(R.id.et_email)!!
        val password = root.findViewById<EditText>(R.id.et_password)!!
        val validity = mutableListOf<Boolean>()
        form.setListener(object : LoginInputView.PasswordValidityListener {
            override fun onValidityChanged(valid: Boolean) { validity += valid }
        })
        // An invalid field gives "" and sets the matching tip text instead of throwing.
        assertEquals("" to game.getString(R.string.hw_error_email_empty), form.getEmail() to tip(R.id.tv_tips_email))
        email.setText("a b@mail")
        assertEquals("" to game.getString(R.string.hw_error_email_invalid), form.getEmail() to tip(R.id.tv_tips_email))
        email.append(".com")
        // After ".com" is appended, the email comes back without the space and the tip returns to
        // the hint.
        assertEquals("ab@mail.com" to game.getString(R.string.hw_inputBox_email_hint), form.getEmail() to tip(R.id.tv_tips_email))

        assertEquals("" to game.getString(R.string.hw_error_password_empty), form.getPassword() to tip(R.id.tv_tips_password))
        password.setText("12345")
        assertEquals("" to game.getString(R.string.hw_error_password_invalid), form.getPassword() to tip(R.id.tv_tips_password))
        password.setText("123456")
        assertEquals("123456", form.getPassword())
        // The listener was called exactly twice, false for "12345" and then true for "123456". The
        // empty start reported nothing.
        assertEquals(listOf(false, true), validity)
    }

    @Test
    fun accountFormAndResetFormChecks() {
        val root = game.layoutInflater.inflate(R.layout.hw_fragment_register, null)
        val form = AccountFormView(game, root)
        var sent = 0
        form.setOnSendCodeClickListener { sent++ }
        fun rootText(id: Int, text: String) = root.findViewById<EditText>(id)!!.setText(text)
        rootText(R.id.et_email, "ab@mail")
        root.findViewById<View>(R.id.btn_send_code)!!.performClick()
        // With an invalid email, the form shows the error dialog and never calls the send code
        // listener.
        assertEquals(0 to game.getString(R.string.hw_error_email_invalid), sent to dialog())
        rootText(R.id.et_email, "ab@mail.com")
        root.findViewById<View>(R.id.btn_send_code)!!.performClick()
        assertEquals(1, sent)
        rootText(R.id.et_password, "1一二2345")
        // The two non-ASCII characters are dropped as they are entered, leaving five digits.
        assertEquals("12345", root.findViewById<EditText>(R.id.et_password)!!.text.toString())
        assertEquals("" to game.getString(R.string.hw_error_password_invalid), form.getPassword() to dialog())
        // An empty code and a five-digit code each give "" together with their own error dialog.
        assertEquals("" to game.getString(R.string.hw_error_code_empty), form.getCode() to dialog())
        rootText(R.id.et_code, "12345")
        assertEquals("" to game.getString(R.string.hw_error_code_invalid), form.getCode() to dialog())
        rootText(R.id.et_code, "123456")
        assertEquals("123456", form.getCode())

        val reset = game.layoutInflater.inflate(R.layout.hw_fragment_resetpassword_reset, null)
        val resetForm = ResetPasswordForm(game, reset)
        reset.findViewById<EditText>(R.id.et_password)!!.setText("secret1")
        reset.findViewById<EditText>(R.id.et_confirm_password)!!.setText("12345")
        assertEquals("secret1", resetForm.getPassword())
        // Only the confirmation field is validated here. The five-character confirmation is
        // rejected even though the first password is valid.
        assertEquals("" to game.getString(R.string.hw_error_password_invalid), resetForm.getConfirmPassword() to dialog())
        resetForm.start()
        // start clears the password field.
        assertEquals("", reset.findViewById<EditText>(R.id.et_password)!!.text.toString())
    }

    @Test
    fun registerCodeRowAndReferralRow() {
        val product = SDKImpl.getInstance().initData.productConfig
        val register = { open().apply { click(R.id.tv_register) } }
        // Reads the visibility of the code row and the referral row, in that order.
        fun rows(screen: Activity) = listOf(R.id.ll_code, R.id.ll_referral_code).map { screen.view<View>(it).visibility }
        try {
            assertEquals(listOf(View.VISIBLE, View.GONE), rows(register()))
            product.regMailVerify = false
            // requireEmailCode alone keeps the code row shown even after regMailVerify is turned
            // off.
            SdkConfig.getInstance().requireEmailCode = true
            assertEquals(listOf(View.VISIBLE, View.GONE), rows(register()))
            SdkConfig.getInstance().requireEmailCode = false
            // With neither setting on and invites open, the code row is hidden and the referral
            // row is shown.
            product.regInvite.open = true
            val screen = register()
            assertEquals(listOf(View.GONE, View.VISIBLE), rows(screen))
            screen.type(R.id.et_email, "nocode@mail.com")
            screen.type(R.id.et_password, "secret1")
            screen.type(R.id.et_referral_code, "friend")
            screen.click(R.id.btn_submit)
            // Registering with no code succeeds only because QGServer.register lets a null code
            // through while no product has regMailVerify set. The hidden code therefore has to
            // reach the server as null.
            assertEquals("nocode@mail.com", loginResult().getString("cuname"))
        } finally {
            // The product config and SdkConfig are shared singletons, so they are restored even
            // when an assertion fails.
            product.regMailVerify = true
            product.regInvite.open = false
            SdkConfig.getInstance().requireEmailCode = false
        }
    }
}
