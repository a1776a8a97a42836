/*
 * Presents an email registration form: it inflates the layout, shows or hides the
 * verification-code and referral rows according to init and SDK config, and routes the send-code
 * and submit clicks from AccountFormView to the hosting activity through RegisterView. The host is
 * captured weakly in onAttach, so it must implement RegisterView or every send and register
 * request is dropped without feedback. Results of a send-code request come back as ActionEvent on
 * the main thread and start or cancel a 60-second countdown on the form. Agreement state is kept
 * in step between the checkbox and AgreementPrefs.
 */
package app.account

import app.common.AgreementPrefs
import app.common.AgreementTextHelper
import app.common.DialogHelper
import app.config.InitDataHolder
import app.config.SdkConfig
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import app.login.AccountFormView
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import com.torrora.android.sdk.R
import com.torrora.android.sdk.SDKImpl
import com.torrora.android.sdk.base.BaseFragment
import app.core.RegisterView
import app.core.SdkInitHelper
import app.event.ActionEvent
import java.lang.ref.WeakReference

class RegisterFragment : BaseFragment() {
    companion object RegisterFactory {
        fun create(): RegisterFragment {
            return RegisterFragment()
        }
    }

    private lateinit var parentView: View
    private var referralLayout: LinearLayout? = null
    private var referralInput: EditText? = null
    private var agreeCheckBox: CheckBox? = null
    private var presenter: AccountFormView? = null
    /**
     * Last agreement value written to AgreementPrefs, compared in onAgreeChanged so the prefs are
     * written only when the value really changes.
     */
    private var agreed: Boolean = false
    /**
     * While true, the next onStart clears the form inputs; setFirstStart lets the caller ask for
     * another clear on a later start.
     */
    private var firstStart = true
    /**
     * Held weakly so the fragment does not keep the activity alive; if get() returns null, send
     * and register calls are skipped.
     */
    private var listener: WeakReference<RegisterView>? = null

    private fun bindViews() {
        val activity = requireActivity()

        agreeCheckBox = parentView.findViewById(R.id.cb_agree)
        referralInput = parentView.findViewById(R.id.et_referral_code)
        referralLayout = parentView.findViewById(R.id.ll_referral_code)
        val agreementText: TextView? = parentView.findViewById(R.id.tv_user_agreement)
        val codeLayout: LinearLayout? = parentView.findViewById(R.id.ll_code)
        // The code row is shown if either the server product config or the local SdkConfig asks
        // for mail verification; submitRegister tests the same condition, so the two must stay
        // identical or a visible code would be ignored or a hidden one demanded.
        if (InitDataHolder.getInitData()?.productConfig?.regMailVerify == true || SdkConfig.getInstance().requireEmailCode) {
            codeLayout?.visibility = View.VISIBLE
        } else {
            codeLayout?.visibility = View.GONE
        }

        agreed = AgreementPrefs.isAgreed(requireContext())
        agreeCheckBox?.isChecked = agreed

        // If either policy flag is on, the agreement UI is hidden and the box is forced checked so
        // submitRegister never blocks; bindListeners runs after this method, so this programmatic
        // check does not reach onAgreeChanged or the prefs.
        if (SDKImpl.getInstance().initData.showServicesAndPrivacyPolicy() || SDKImpl.getInstance().initData.showLoginServicesAndPrivacyPolicy()) {
            agreeCheckBox?.visibility = View.GONE
            agreementText?.visibility = View.GONE
            agreeCheckBox?.isChecked = true
        } else {
            AgreementTextHelper.bindAgreementText(requireActivity(), agreementText)
        }

        presenter = AccountFormView(activity, parentView).apply {
            setOnSendCodeClickListener { requestEmailCode(it) }
            setOnSubmitClickListener { submitRegister(it) }
        }

        // 注册邀请码：regInvite
        val regInvite = InitDataHolder.getInitData()?.productConfig?.regInvite
        // A missing config or regInvite counts as closed, so the referral row is hidden.
        if (regInvite?.isOpen == true) {
            referralLayout?.visibility = View.VISIBLE
        } else {
            referralLayout?.visibility = View.GONE
        }
    }

    private fun bindListeners() {
        parentView.findViewById<View>(R.id.ib_exit)?.setOnClickListener {
            this.onExitClick(it)
        }

        agreeCheckBox?.setOnCheckedChangeListener { buttonView: CompoundButton, isChecked: Boolean ->
            this.onAgreeChanged(buttonView, isChecked)
        }
    }

    /**
     * 请求邮箱验证码
     * @param view
     */
    private fun requestEmailCode(view: View?) {
        // A null or blank email makes the click do nothing; the literal 1 is passed to
        // sendEmailCode unchanged.
        val email = presenter?.getEmail()
        if (!email.isNullOrBlank()) {
            listener?.get()?.sendEmailCode(email, 1)
        }
    }

    /**
     * 注册
     * @param view
     */
    private fun submitRegister(view: View?) {
        // Checks the checkbox itself rather than the agreed field, so a hidden but forced-checked
        // box also lets the request through.
        if (agreeCheckBox?.isChecked == true) {
            val email = presenter?.getEmail()
            // Empty email, password or required code returns silently without any message.
            if (email.isNullOrEmpty()) {
                return
            }
            val pwd = presenter?.getPassword()
            if (pwd.isNullOrEmpty()) {
                return
            }

            val code = when {
                // Code is demanded only under the same condition that made its row visible;
                // otherwise null is sent to register.
                InitDataHolder.getInitData()?.productConfig?.regMailVerify == true || SdkConfig.getInstance().requireEmailCode -> {
                    val code = presenter?.getCode()
                    if (code.isNullOrEmpty()) {
                        return
                    } else {
                        code
                    }
                }
                else -> {
                    null
                }
            }

            val regInvite = InitDataHolder.getInitData()?.productConfig?.regInvite
            // With invitation closed an empty string is sent, so register always receives a
            // non-null referral value.
            val referralId = if (regInvite?.isOpen == true) {
                referralInput?.text.toString()
            } else {
                ""
            }
            listener?.get()?.register(email, pwd, code, referralId)
        } else {
            // Unchecked agreement shows the agreement message and sends nothing.
            DialogHelper.showMessage(activity, getString(R.string.sdk_agreement_content3))
        }
    }

    private fun onExitClick(view: View?) {
        requireActivity().onBackPressed()
    }

    private fun onAgreeChanged(buttonView: CompoundButton, isChecked: Boolean) {
        if (agreed != isChecked) {
            agreed = isChecked
            AgreementPrefs.setAgreed(requireContext(), isChecked)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Only a host implementing RegisterView becomes the listener; otherwise listener stays
        // null.
        if (context is RegisterView) {
            this.listener = WeakReference<RegisterView>(context)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // 加载注册页面布局，并绑定相应的事件
        val view = inflater.inflate(R.layout.hw_fragment_register, container, false)
        this.parentView = view
        // Runs before bindViews, which reads InitDataHolder and SdkConfig to set up the rows.
        SdkInitHelper.prepare()
        bindViews()
        bindListeners()
        return this.parentView
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSendEmailCodeResult(event: ActionEvent) {
        Log.d("QGRegisterFragment", "onSendEmailCodeResult: ${event.action}")
        // Any other action is ignored; success starts a 60-second countdown and failure cancels
        // it.
        when(event.action) {
            "send_code.success" -> {
                presenter?.startCountdown(60)
            }
            "send_code.failed" -> {
                presenter?.cancelCountdown()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Clears the inputs only on the first start, so returning from another screen keeps what
        // was typed unless setFirstStart(true) was called.
        if (firstStart) {
            this.presenter?.clearInputs()
            this.firstStart = false
        }
    }

    fun setFirstStart(firstStart: Boolean) {
        this.firstStart = firstStart
    }
}
