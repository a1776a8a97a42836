/*
 * The SDK's login view: it shows LoginFragment, from which the user opens registration and the
 * forgot-password screens. It does what those screens ask against the server, posts the outcomes
 * they wait for as ActionEvents, and on a successful login reports it to the game and finishes.
 */
package com.torrora.android.sdk.login

import account.AccountStore
import android.app.Activity
import android.app.Fragment
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import app.account.LoginFragment
import app.account.RegisterFragment
import app.account.ResetPasswordFragment
import app.account.SendCodeFragment
import app.common.DialogHelper
import app.core.BaseLoginFragment
import app.core.RegisterView
import app.event.ActionEvent
import callback.ResetPasswordCallback
import com.torrora.android.sdk.QuickGameManager
import com.torrora.android.sdk.R
import com.torrora.android.sdk.SdkManager
import com.torrora.android.sdk.base.BaseFragment
import com.torrora.android.sdk.http.QGServer
import com.torrora.android.sdk.model.QGUserHolder
import org.greenrobot.eventbus.EventBus

class HWLoginActivity : Activity(), BaseLoginFragment.LoginHandler, RegisterView, ResetPasswordCallback {
    companion object {
        private const val LOGIN = "login"

        /**
         * Opens the login view. [autoLogin] false: the view shows without trying the stored login,
         * as after a failed or cancelled sign-in.
         */
        @JvmStatic
        fun start(activity: Activity, autoLogin: Boolean) {
            activity.startActivity(Intent(activity, HWLoginActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction().add(android.R.id.content, LoginFragment()).addToBackStack(LOGIN).commit()
        }
        // The login screen pops itself on Close and Back: the view ends as a cancelled sign-in.
        fragmentManager.addOnBackStackChangedListener {
            if (fragmentManager.backStackEntryCount == 0) {
                SdkManager.getInstance().notifyLoginResult(QGUserHolder().apply { setStateCode(2) })
                finish()
            }
        }
    }

    /**
     * The screen on top handles the press first.
     */
    override fun onBackPressed() {
        val screen = fragmentManager.findFragmentById(android.R.id.content) as? BaseFragment
        if (screen?.onBackPressed() != true) {
            super.onBackPressed()
        }
    }

    override fun guestLogin() {
        QuickGameManager.getInstance().freeLogin(this)
        finish()
    }

    override fun emailLogin(email: String, password: String) {
        try {
            loginSuccess(QGServer.get().emailLogin(email, password))
        } catch (e: QGServer.ServerException) {
            DialogHelper.showMessage(this, e.message)
            // Posted for after the login screen has disabled its button, which it does once it asked.
            Handler(mainLooper).post { EventBus.getDefault().post(ActionEvent("action.login_failed", false, e.message)) }
        }
    }

    override fun openForgotPassword() {
        open(SendCodeFragment())
    }

    override fun openRegister() {
        open(RegisterFragment.create())
    }

    override fun sendEmailCode(email: String, type: Int) {
        try {
            QGServer.get().sendCode(email, type)
            EventBus.getDefault().post(ActionEvent("send_code.success", true, null))
        } catch (e: QGServer.ServerException) {
            DialogHelper.showMessage(this, e.message)
            EventBus.getDefault().post(ActionEvent("send_code.failed", false, e.message))
        }
    }

    override fun register(email: String, password: String, code: String?, referralId: String) {
        try {
            loginSuccess(QGServer.get().register(email, password, code, referralId))
        } catch (e: QGServer.ServerException) {
            DialogHelper.showMessage(this, e.message)
        }
    }

    /**
     * A code sent from SendCodeFragment opens the reset screen for that account; a resend from
     * the reset screen stays there.
     */
    override fun sendCode(email: String, type: Int) {
        try {
            QGServer.get().sendCode(email, type)
        } catch (e: QGServer.ServerException) {
            DialogHelper.showMessage(this, e.message)
            return
        }
        if (fragmentManager.findFragmentById(android.R.id.content) is SendCodeFragment) {
            open(ResetPasswordFragment().apply { setAccount(email) })
        }
    }

    /**
     * A changed password goes back to the login screen.
     */
    override fun resetPassword(account: String, password: String, confirm: String) {
        if (password != confirm) {
            DialogHelper.showMessage(this, getString(R.string.hw_error_password_different))
            return
        }
        try {
            QGServer.get().resetPassword(account, password)
            fragmentManager.popBackStack(LOGIN, 0)
        } catch (e: QGServer.ServerException) {
            DialogHelper.showMessage(this, e.message)
        }
    }

    override fun onBack() {
        fragmentManager.popBackStack()
    }

    private fun open(screen: Fragment) {
        fragmentManager.beginTransaction().replace(android.R.id.content, screen).addToBackStack(null).commit()
    }

    private fun loginSuccess(account: QGServer.Account) {
        AccountStore.instance().saveAccount(account.email)
        SdkManager.getInstance().onLogin(account)
        val userHolder = QGUserHolder()
        userHolder.setStateCode(1)
        SdkManager.getInstance().notifyLoginResult(userHolder)
        finish()
    }
}
