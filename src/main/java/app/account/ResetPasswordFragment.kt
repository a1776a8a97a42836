/*
 * Collects a new password and its confirmation for an account and passes them to the hosting
 * activity, which must implement ResetPasswordCallback to receive submit, resend and back actions.
 * Building the view starts a 60-second countdown that locks the resend button, and each resend
 * restarts it. The timer is cancelled on back, stop and destroy, and stopping also puts the button
 * back in its resend state. setAccount should be called before the user acts, because submit and
 * resend pass the stored account unchanged.
 */
package app.account

import android.content.Context
import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import callback.ResetPasswordCallback
import com.torrora.android.sdk.R
import com.torrora.android.sdk.base.BaseFragment
import app.login.ResetPasswordForm
import java.lang.ref.WeakReference

/**
 * 设置密码
 *
 */
class ResetPasswordFragment : BaseFragment() {
    /**
     * Stays empty until setAccount is called, and is sent as is to every callback.
     */
    private var account: String = ""
    /**
     * Held weakly so the fragment does not keep the activity alive; every use goes through get()
     * and does nothing if the activity is gone or never implemented the callback.
     */
    private var listener: WeakReference<ResetPasswordCallback>? = null
    private var form: ResetPasswordForm? = null
    private var resendButton: TextView? = null
    private var countDownTimer: CountDownTimer? = null

    private fun submitClick(view: View) {
        val passwordValue = form?.getPassword() ?: ""
        val confirmValue = form?.getConfirmPassword() ?: ""
        // Both fields must be non-empty, but whether they match is not checked here; the callback
        // receives both values to compare.
        if ("" != passwordValue && "" != confirmValue) {
            listener?.get()?.resetPassword(account, passwordValue, confirmValue)
        }
    }

    private fun startCountDown() {
        resendButton?.setBackgroundResource(R.drawable.hw_button_send_bg_unclickable)
        // Ticks every 1000 ms for 60000 ms, so the label counts down from about 59s; onFinish
        // restores the resend label, clickability and background.
        countDownTimer = object : CountDownTimer(60 * 1000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                this@ResetPasswordFragment.resendButton?.isClickable = false
                this@ResetPasswordFragment.resendButton?.text = (millisUntilFinished / 1000).toString() + "s"
            }

            override fun onFinish() {
                this@ResetPasswordFragment.resendButton?.text = getString(R.string.hw_inputBox_resendCode)
                this@ResetPasswordFragment.resendButton?.isClickable = true
                this@ResetPasswordFragment.resendButton?.setBackgroundResource(R.drawable.hw_button_send_bg_selector)
            }
        }
        countDownTimer?.start()
    }

    private fun resendClick(view: View) {
        listener?.get()?.sendCode(account, 4)
        // The countdown restarts right after the callback is asked for a new code, so the button
        // locks again at once.
        startCountDown()
    }

    private fun exitClick(view: View) {
        onBackPressed()
    }

    private fun initViews(view: View) {
        val submitButton = view.findViewById<TextView>(R.id.tv_submit)
        resendButton = view.findViewById(R.id.tv_code_resend)
        // The form is built here and started in onStart, which runs after onCreateView.
        form = ResetPasswordForm(requireActivity(), view)
        view.findViewById<View>(R.id.ib_exit)?.setOnClickListener { exitClick(it) }
        submitButton?.setOnClickListener { submitClick(it) }
        resendButton?.setOnClickListener { resendClick(it) }
        // The countdown begins as soon as the view exists, so resend is unavailable for the first
        // 60 seconds on screen.
        startCountDown()
    }

    fun setAccount(account: String) {
        this.account = account
    }

    override fun onBackPressed(): Boolean {
        listener?.get()?.onBack()
        // Returning true reports the press as handled by this fragment.
        countDownTimer?.cancel()
        return true
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is ResetPasswordCallback) {
            this.listener = WeakReference(context)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.hw_fragment_resetpassword_reset, container, false)
        initViews(view)
        return view
    }

    override fun onDestroy() {
        super.onDestroy()
        countDownTimer?.cancel()
    }

    override fun onStart() {
        super.onStart()
        form?.start()
    }

    override fun onStop() {
        super.onStop()
        countDownTimer?.cancel()
        // Stopping unlocks the button at once, and returning to the screen does not restart the
        // countdown, so the user can resend without waiting.
        resendButton?.text = getString(R.string.hw_inputBox_resendCode)
        resendButton?.isClickable = true
        resendButton?.setBackgroundResource(R.drawable.hw_button_send_bg_selector)
    }

}
