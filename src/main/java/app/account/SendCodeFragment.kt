/*
 * Asks for an email address and, on submit, passes it to the hosting activity's
 * ResetPasswordCallback so a code can be sent. EmailInputView owns the field and reports changes
 * in its validity. SendCodeButtonCallback turns those changes into the submit button's enabled
 * state. The field is cleared each time the fragment starts.
 */
package app.account

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import callback.ResetPasswordCallback
import com.torrora.android.sdk.R
import com.torrora.android.sdk.base.BaseFragment
import app.login.EmailInputView
import java.lang.ref.WeakReference

/**
 * 发送邮箱code
 */
class SendCodeFragment : BaseFragment() {

    private var helper: EmailInputView? = null
    private var listener: WeakReference<ResetPasswordCallback>? = null

    /**
     * Holds only the button, so each validity update just toggles isEnabled, and a missing button
     * turns the updates into no-ops.
     */
    class SendCodeButtonCallback internal constructor(private val submitButton: TextView?) : EmailInputView.EmailValidityListener {
        override fun onValidityChanged(isValid: Boolean) {
            submitButton?.isEnabled = isValid
        }
    }

    private fun submitClick(view: View) {
        // helper is assigned in initViews, which runs from onCreateView before any click can
        // arrive.
        val email = helper!!.getEmail()
        if ("" == email) {
            return
        }

        listener?.get()?.sendCode(email, 4)
    }

    private fun exitClick(view: View) {
        // Exit and back both only notify the callback; back also returns true to mark the press
        // handled.
        listener?.get()?.onBack()
    }

    private fun initViews(view: View) {
        val submitButton = view.findViewById<TextView>(R.id.tv_submit)

        helper = EmailInputView(view, requireActivity())
        helper?.callback = SendCodeButtonCallback(submitButton)

        view.findViewById<View>(R.id.ib_exit)?.setOnClickListener { exitClick(it) }
        submitButton?.setOnClickListener { submitClick(it) }
    }

    override fun onBackPressed(): Boolean {
        listener?.get()?.onBack()
        return true
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is ResetPasswordCallback) {
            this.listener = WeakReference(context)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.hw_fragment_resetpassword_sendcode, container, false)
        initViews(view)
        return view
    }

    override fun onStart() {
        super.onStart()
        // Clearing on every start means a user who comes back to this screen sees an empty field.
        helper?.clear()
    }
}
