/*
 * Runs a Google sign-in screen that reports the login outcome to SdkManager and closes itself.
 * onCreate tries auto-login with the stored credentials through the presenter, and falls back to
 * the Google flow when auto-login is disabled, the credentials are incomplete, or the presenter
 * reports failure. The activity result is passed to the helper, and googleLoginCallback forwards a
 * Google success to the presenter. The presenter's callbacks and finishLogin then decide what
 * SdkManager hears and whether HWLoginActivity is opened.
 */
package com.torrora.android.sdk.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils

import com.torrora.android.sdk.SdkManager
import com.torrora.android.sdk.login.HWLoginActivity
import com.torrora.android.sdk.model.QGUserHolder
import com.torrora.android.sdk.model.UserInfoManager
import com.torrora.android.sdk.mvp.MvpBaseActivity
import com.torrora.android.sdk.mvp.presenter.GoogleLoginPresenter
import com.torrora.android.sdk.thirdlogin.GoogleLoginHelper
import com.torrora.android.sdk.thirdlogin.ThirdLoginCallback

class GoogleLoginActivity : MvpBaseActivity<GoogleLoginPresenter>(), GoogleLoginPresenter.LoginView {
    /**
     * Bound to this activity and googleLoginCallback in startThirdPartyLogin, and given activity
     * results in onActivityResult.
     */
    private val loginHelper = GoogleLoginHelper()

    companion object Launcher {
        fun start(activity: Activity) {
            activity.startActivity(Intent(activity, GoogleLoginActivity::class.java))
        }
    }

    /**
     * Failure and cancel end only through finishLogin, which itself finishes the activity. Success
     * re-shows loading and waits for the presenter's onThirdLoginSuccess or onThirdLoginFailed.
     */
    private val googleLoginCallback = object : ThirdLoginCallback() {
        override fun onLoginSuccess(userId: String?, userName: String?, token: String?, avatar: String?, platform: String?) {
            super.onLoginSuccess(userId, userName, token, avatar, platform)
            showLoading("")
            presenter.thirdLogin(userId, userName, token)
        }

        override fun onLoginFailed(message: String) {
            super.onLoginFailed(message)
            finishLogin(message)
        }

        override fun onLoginCancel() {
            super.onLoginCancel()
            finishLogin("cancel", true)
        }
    }

    override fun attachPresenter(): GoogleLoginPresenter {
        return GoogleLoginPresenter(this)
    }

    /**
     * Reports state code 1 with an otherwise empty QGUserHolder, then closes.
     */
    override fun onAutoLoginSuccess() {
        hideLoading()
        val newUserInfo = QGUserHolder()
        newUserInfo.setStateCode(1)
        SdkManager.getInstance().notifyLoginResult(newUserInfo)
        finish()
    }

    override fun onThirdLoginSuccess() {
        hideLoading()
        val newUserInfo = QGUserHolder()
        newUserInfo.setStateCode(1)
        SdkManager.getInstance().notifyLoginResult(newUserInfo)
        finish()
    }

    /**
     * A rejected server login is routed through finishLogin as a failure carrying msg.
     */
    override fun onThirdLoginFailed(msg: String) {
        hideLoading()
        finishLogin(msg)
    }

    /**
     * The loading view from onCreate is left visible while the Google flow is launched as the
     * fallback.
     */
    override fun onAutoLoginFailed(msg: String) {
        startThirdPartyLogin()
    }

    private fun startThirdPartyLogin() {
        // init runs on every attempt, so the helper is always bound to the current activity and
        // callback before login is called.
        loginHelper.init(this@GoogleLoginActivity, googleLoginCallback)
        loginHelper.login(this)
    }

    /**
     * Hides the loading view before passing the result on, because a successful login shows it
     * again through googleLoginCallback.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // get result
        hideLoading()
        loginHelper.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showLoading("")
        val sdkUserInfo = UserInfoManager.getInstance().getUserInfo()
        // Both the config flag and a stored user with a non-empty userId and token are required;
        // for example, with noAutoLogin true the Google flow starts even if credentials exist.
        if (!SdkManager.getInstance().getConfig().noAutoLogin() && sdkUserInfo != null) {
            val userId = sdkUserInfo.getUserId()
            val token = sdkUserInfo.getToken()
            if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(token)) {
                presenter.autoLogin(token)
                return
            }
        }
        startThirdPartyLogin()
    }

    /**
     * isCancel picks state code 2 and drops msg; otherwise state 3 carries msg. When isNoLoginView
     * is off, HWLoginActivity is started with false instead of notifying, and the activity
     * finishes either way.
     */
    private fun finishLogin(msg: String?, isCancel: Boolean = false) {
        // return login result
        if (SdkManager.getInstance().getConfig().isNoLoginView()) {
            val userHolder = QGUserHolder()
            if (isCancel) {
                userHolder.setStateCode(2)
            } else {
                userHolder.setStateCode(3)
                userHolder.setMsg(msg)
            }
            SdkManager.getInstance().notifyLoginResult(userHolder)
        } else {
            HWLoginActivity.start(this, false)
        }
        finish()
    }
}
