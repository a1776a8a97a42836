/*
 * Email and password login screen built on BaseLoginFragment, whose loginHandler performs guest
 * login, email login and navigation to forgot-password and register. onCreateView binds views,
 * then click listeners, then agreement setup, and every user action first passes
 * checkAgreementAccepted, which shows a dialog and aborts while the box is unchecked. After a
 * submit the login button is disabled, and only an "action.login_failed" ActionEvent delivered on
 * the main thread makes it clickable again. Background drawables are looked up by name at runtime,
 * and the whole email form is hidden when InitData.showEmailLogin is false.
 */
package app.account

import app.common.AgreementPrefs
import app.common.AgreementTextHelper
import app.common.DialogHelper
import app.config.SdkConfig
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.login.LoginInputView
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import com.torrora.android.sdk.R
import com.torrora.android.sdk.SDKImpl
import com.torrora.android.sdk.base.ClickListenerWrapper
import com.torrora.android.sdk.http.bean.InitData
import app.core.BaseLoginFragment
import app.core.SdkInitHelper
import app.event.ActionEvent
import app.hooks.LoginHooks

/**
 * 登陆界面的碎片
 */
class LoginFragment : BaseLoginFragment(), View.OnClickListener {
    private var logoView: ImageView? = null
    private var titleText: TextView? = null
    private var loginButton: TextView? = null
    private var forgotText: TextView? = null
    private var registerText: TextView? = null

    private var clauseText: TextView? = null
    private var agreeCheckBox: CheckBox? = null

    private var agreementLayout: LinearLayout? = null
    private var emailPasswordLayout: LinearLayout? = null
    private var forgotRegisterLayout: LinearLayout? = null

    private var presenter: LoginInputView? = null

    /**
     * Agreement is checked before the view id is inspected, so even unrelated ids show the dialog
     * when unchecked; both guest ids lead to the same guestLogin call.
     */
    override fun onClick(v: View) {
        if (checkAgreementAccepted()) return
        when (v.id) {
            R.id.ll_guest_login_new,
            R.id.ib_guest-> loginHandler.guestLogin()
            else->{}
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Log.d("QGLoginFragment", "onCreateView")
        val view = inflater.inflate(R.layout.hw_fragment_email_login, container, false)
        bindViews(view)
        bindClickListeners()
        setupAgreement()
        return view
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs in onCreate, before onCreateView builds any view.
        LoginHooks.onEmailLoginCreate()
    }

    /**
     * Pops this fragment off the back stack and returns true to report the press as handled.
     */
    override fun onBackPressed(): Boolean {
        fragmentManager?.popBackStack()
        return true
    }

    private fun bindViews(view: View) {
        val activity = requireActivity()
        // The presenter is built on the root view first; onLoginClick later reads email and
        // password from it.
        presenter = LoginInputView(activity, view)
        
        logoView = view.findViewById(R.id.iv_login_logo)
        titleText = view.findViewById(R.id.tv_title)
        forgotText = view.findViewById(R.id.tv_forgot)
        registerText = view.findViewById(R.id.tv_register)
        loginButton = view.findViewById(R.id.btn_login)
        emailPasswordLayout = view.findViewById(R.id.email_password_layout)
        forgotRegisterLayout= view.findViewById(R.id.ll_forgot_regist)
        clauseText = view.findViewById(R.id.tv_clause_content)
        agreeCheckBox = view.findViewById(R.id.cb_agree)
        agreementLayout = view.findViewById(R.id.ll_agreement)
        view.findViewById<View>(R.id.ll_guest_login_new)?.setOnClickListener(this)
        view.findViewById<View>(R.id.ib_guest)?.setOnClickListener(this)
        val exitButton: View? = view.findViewById(R.id.ib_exit)
        exitButton?.setOnClickListener {
            this.onExitClick(it)
        }

        // getIdentifier returns 0 when no drawable of that name exists, and then the layout's own
        // background stays.
        val loginBgResId = resources.getIdentifier("bg_login_hw", "drawable", requireActivity().packageName)
        if (loginBgResId != 0) {
            view.findViewById<FrameLayout?>(R.id.frame_login)?.apply {
                setBackgroundResource(loginBgResId)
            }
        }

        // With email login off only guest entry remains; the guest background is set after the
        // login one, so it wins when both exist.
        if (!InitData.showEmailLogin) {
            emailPasswordLayout?.visibility = View.GONE
            forgotRegisterLayout?.visibility = View.GONE
            loginButton?.visibility = View.GONE
            val guestBgResId = resources.getIdentifier("bg_automatic_hw", "drawable", requireActivity().packageName)
            if (guestBgResId != 0) {
                view.findViewById<FrameLayout?>(R.id.frame_login)?.apply {
                    setBackgroundResource(guestBgResId)
                }
            }
        }

        // Logo and title are mutually exclusive: showLoginLogo shows the logo and hides the title,
        // and otherwise the reverse.
        logoView?.visibility = if (SdkConfig.getInstance().showLoginLogo) {
            View.VISIBLE
        } else {
            View.GONE
        }
        titleText?.visibility = if (SdkConfig.getInstance().showLoginLogo) {
            View.GONE
        } else {
            View.VISIBLE
        }
    }

    private fun setupAgreement() {
        SdkInitHelper.prepare()
        // When the login policy flag is off, the agreement row is hidden and the box forced
        // checked so checkAgreementAccepted always passes; the change listener is attached
        // afterwards, so this forced value is not written to AgreementPrefs.
        if (SDKImpl.getInstance().initData.showLoginServicesAndPrivacyPolicy()) {
            agreementLayout?.visibility = View.VISIBLE
            AgreementTextHelper.bindAgreementText(requireActivity(), this.clauseText)
            agreeCheckBox?.isChecked = AgreementPrefs.isAgreed(requireContext())
        } else {
            agreementLayout?.visibility = View.GONE
            agreeCheckBox?.isChecked = true
        }
        // 同意用户协议
        agreeCheckBox?.setOnCheckedChangeListener { buttonView, isChecked ->
            AgreementPrefs.setAgreed(requireContext(), isChecked)
        }
    }

    private fun bindClickListeners() {
        // 忘记密码
        forgotText?.setOnClickListener {
            this.onForgotClick(it)
        }
        // 快速注册
        registerText?.setOnClickListener { v ->
            this.onRegisterClick(
                v
            )
        }
        // 登陆监听
        loginButton?.setOnClickListener(ClickListenerWrapper { v ->
                this.onLoginClick(v)
        })
        // Dims the login button while it is pressed.
        val touchListener = View.OnTouchListener { v, event ->
            this.onTouchAlpha(
                v,
                event
            )
        }
        loginButton?.setOnTouchListener(touchListener)
    }

    /**
     *
     * 登陆
     * @param view
     */
    private fun onLoginClick(view: View?) {
        if (checkAgreementAccepted()) return
        val email = presenter?.getEmail()
        val password = presenter?.getPassword()
        // 本地验证
        if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(password)) {
            // TextUtils.isEmpty treats null as empty, so the non-null assertions run only on
            // non-empty values; if a field is empty nothing happens and the button stays
            // clickable.
            loginHandler.emailLogin(email!!, password!!)
            // 禁用按钮--避免多次点击
            loginButton?.isClickable = false
        }
    }

    /**
     * 忘记密码
     * @param view
     */
    private fun onForgotClick(view: View?) {
        if (checkAgreementAccepted()) return
        loginHandler.openForgotPassword()
    }

    /**
     * Returns true when the caller must stop, that is when the box is unchecked; a null checkbox
     * compares unequal to false and counts as accepted.
     */
    private fun checkAgreementAccepted(): Boolean {
        if (agreeCheckBox?.isChecked == false) {
            DialogHelper.showMessage(
                activity, getString(R.string.sdk_agreement_content3))
            return true
        }
        return false
    }

    /**
     * 注册
     * @param view
     */
    private fun onRegisterClick(view: View?) {
        if (checkAgreementAccepted()) return
        loginHandler.openRegister()
    }

    private fun onExitClick(view: View?) {
        onBackPressed()
    }

    /**
     * Dims the view to 0.6 alpha on press and restores full alpha on release or cancel; returning
     * false leaves the event unconsumed, so normal click handling still runs.
     */
    private fun onTouchAlpha(view: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                view.alpha = 0.6f
            }
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL-> {
                view.alpha = 1f
            }
            else -> {

            }
        }
        return false
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: ActionEvent) {
        // Only a failed login re-enables the button; other actions, success included, leave it
        // disabled.
        when (event.action) {
            "action.login_failed" -> {
                // 恢复按钮以允许下一次登陆
                loginButton?.isClickable = true
            }
            else -> {

            }
        }
    }

    override fun onStop() {
        Log.d("QGLoginFragment", "onStop")
        // Closes the account popup whenever the fragment stops, before the base class handles the
        // stop.
        presenter?.hideAccountPopup()
        super.onStop()
    }

}
