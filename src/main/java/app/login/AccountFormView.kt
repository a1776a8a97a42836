/*
 * Drives a form of email, password and optional verification-code fields found by id in a parent
 * view, and every check treats a missing field as passing. Text watchers keep the clear and eye
 * icons in step with the fields and rerun isFormValid on each edit. Button clicks go to listeners
 * the caller registers, and the send-code click goes through only when the email passes. Getters
 * validate on read: on failure they show an error dialog and return an empty string.
 * startCountdown and cancelCountdown share countDownTimer and the send-code button's label and
 * enabled state.
 */
package app.login

import android.app.Activity
import android.os.CountDownTimer
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import com.torrora.android.sdk.R
import com.torrora.android.sdk.SDKImpl
import java.lang.ref.WeakReference
import util.AccountValidator
import app.common.DialogHelper

class AccountFormView(activity: Activity?, parentView: View) {
    private var submitListener: View.OnClickListener? = null

    private var sendCodeListener: View.OnClickListener? = null
    private var activity: Activity? = null
    private var rootView: View? = null
    private var emailContainer: LinearLayout? = null
    private var codeContainer: LinearLayout? = null
    private var passwordContainer: LinearLayout? = null

    /**
     * Callers can read the email EditText directly but cannot replace it. It is null when the
     * layout has no et_email.
     */
    var emailField: EditText? = null
        private set
    private var passwordField: EditText? = null
    private var codeField: EditText? = null
    private var emailClearIcon: ImageView? = null
    private var passwordClearIcon: ImageView? = null
    private var passwordEyeIcon: ImageView? = null
    private var submitButton: Button? = null

    private var sendCodeButton: Button? = null
    /**
     * While this is false, the eye icon is shown or hidden along with the clear icon as the
     * password gains or loses text. When it is true, password edits leave the eye icon as it is.
     */
    private var passwordValid = false
    /**
     * Holds the running send-code countdown so cancelCountdown can stop it. It is null when none
     * has been started or after a cancel.
     */
    private var countDownTimer: CountDownTimer? = null
    /**
     * Weak reference handed to error dialogs, so this form does not keep the activity alive.
     */
    private val activityRef: WeakReference<Activity>

    init {
        this.activity = activity
        rootView = parentView
        emailContainer = parentView.findViewById(R.id.ll_email)
        codeContainer = parentView.findViewById(R.id.ll_code)
        passwordContainer = parentView.findViewById(R.id.ll_password)
        emailField = parentView.findViewById(R.id.et_email)
        passwordField = parentView.findViewById(R.id.et_password)
        codeField = parentView.findViewById(R.id.et_code)
        emailClearIcon = parentView.findViewById(R.id.iv_email_clear)
        passwordClearIcon = parentView.findViewById(R.id.iv_password_clear)
        passwordEyeIcon = parentView.findViewById(R.id.iv_password_eye)
        submitButton = parentView.findViewById(R.id.btn_submit)
        sendCodeButton = parentView.findViewById(R.id.btn_send_code)
        activityRef = WeakReference(activity)
        this.setupListeners()
    }

    private fun setupListeners() {
        // Password input is capped at 20 characters and email at 50, each applied after the
        // factory filter.
        passwordField?.filters = arrayOf(InputFilterFactory.create(), InputFilter.LengthFilter(20))
        emailField?.filters = arrayOf(InputFilterFactory.create(), InputFilter.LengthFilter(50))

        emailField?.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(editable: Editable) {
                if ("" != emailField?.text.toString()) {
                    emailClearIcon?.visibility = View.VISIBLE
                } else {
                    emailClearIcon?.visibility = View.GONE
                }
                this@AccountFormView.isFormValid()
            }
        })
        emailField?.setOnClickListener { view: View? -> this.onNoopClick(view) }
        emailClearIcon?.setOnClickListener { view: View? -> this.onEmailClearClick(view) }


        passwordField?.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(editable: Editable) {
                // strip CJK ideographs from the password
                if (editable.length > 0) {
                    var i = 0
                    while (i < editable.length) {
                        val ch = editable[i]
                        if (ch >= '一' && ch < 'ꀀ') {
                            editable.delete(i, i + 1)
                        } else {
                            i++
                        }
                    }
                }
                // The clear icon is shown whenever the password is non-empty and hidden once it is
                // empty.
                if ("" != passwordField?.text.toString()) {
                    if (!passwordValid) {
                        passwordEyeIcon?.visibility = View.VISIBLE
                    }
                    passwordClearIcon?.visibility = View.VISIBLE
                } else {
                    if (!passwordValid) {
                        passwordEyeIcon?.visibility = View.GONE
                    }
                    passwordClearIcon?.visibility = View.GONE
                }
                this@AccountFormView.isFormValid()
            }
        })
        passwordEyeIcon?.setOnClickListener { view: View? -> this.togglePasswordVisibility(view) }
        passwordClearIcon?.setOnClickListener { view: View? -> this.onPasswordClearClick(view) }

        codeField?.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(editable: Editable) {
                this@AccountFormView.isFormValid()
            }
        })

        submitButton?.setOnClickListener { view: View? -> this.onSubmitClick(view) }
        sendCodeButton?.setOnClickListener { view: View? -> this.onSendCodeClick(view) }
    }

    private fun onSendCodeClick(view: View?) {
        // With no email field the click is always forwarded. Otherwise it is forwarded only when
        // isValidEmail accepts what getEmail returns, and getEmail shows the invalid-email dialog
        // itself when the text fails.
        if (this.emailField == null || AccountValidator.INSTANCE.isValidEmail(this.getEmail())) {
            this.sendCodeListener?.onClick(view)
        }
    }

    private fun togglePasswordVisibility(view: View?) {
        // Compares by identity with the shared HideReturnsTransformationMethod instance. Any other
        // method, including the initial one, means the password is hidden, so the first tap
        // reveals it and swaps the icon to the open eye.
        if (passwordField?.transformationMethod !== HideReturnsTransformationMethod.getInstance()) {
            passwordField?.transformationMethod = HideReturnsTransformationMethod.getInstance()
            // Moves the caret back to the end of the text after the transformation changes.
            passwordField?.text?.let { passwordField?.setSelection(it.length) }
            passwordEyeIcon?.setImageResource(R.drawable.hw_eye_open)
        } else {
            passwordField?.transformationMethod = PasswordTransformationMethod.getInstance()
            passwordField?.text?.let { passwordField?.setSelection(it.length) }
            passwordEyeIcon?.setImageResource(R.drawable.hw_eye_close)
        }
    }

    /**
     * Forwards the click with no validation; the listener is expected to call the getters.
     */
    private fun onSubmitClick(view: View?) {
        this.submitListener?.onClick(view)
    }


    private fun onPasswordClearClick(view: View?) {
        passwordField?.setText("")
    }

    private fun onEmailClearClick(view: View?) {
        emailField?.setText("")
    }

    private fun onNoopClick(view: View?) {
    }

    /**
     * Strings come from the resources SDKImpl returns, not from the held activity, so the lookup
     * does not depend on activityRef.
     */
    private fun getResString(resId: Int): String {
        return SDKImpl.getInstance().appContext.resources.getString(resId)
    }


    /**
     * Each part passes when its field is absent. The code part also passes while the ll_code
     * container is GONE, so a form with the code row hidden needs only email and password. For
     * example, a valid email and password with the code row hidden gives true even if the code
     * field is empty.
     */
    private fun isFormValid(): Boolean {
        val emailOk = emailField == null || AccountValidator.INSTANCE.isValidEmail(emailField?.text.toString())
        val passwordOk = passwordField == null || AccountValidator.INSTANCE.isValidPassword(passwordField?.text.toString())
        val codeOk = if (codeField == null) {
            true
        } else if ((codeContainer?.visibility == View.GONE)) {
            true
        } else {
            AccountValidator.INSTANCE.isValidCode(codeField?.text.toString())
        }
        return emailOk && passwordOk && codeOk
    }


    /**
     * Returns the text only if it is valid. Otherwise it shows the invalid-email dialog and
     * returns an empty string, so every failing call shows a dialog.
     */
    fun getEmail(): String {
        val email = emailField?.text.toString()
        return if (AccountValidator.INSTANCE.isValidEmail(email)) {
            email
        } else {
            DialogHelper.showMessage(activityRef.get(), this.getResString(R.string.hw_error_email_invalid))
            ""
        }
    }

    /**
     * Works like getEmail, but uses the password rule and the invalid-password message.
     */
    fun getPassword(): String {
        val text = passwordField?.text.toString()
        return if (AccountValidator.INSTANCE.isValidPassword(text)) {
            text
        } else {
            DialogHelper.showMessage(activityRef.get(), this.getResString(R.string.hw_error_password_invalid))
            ""
        }
    }

    /**
     * Clearing each field fires its watcher, so the clear icons hide and the form check reruns.
     */
    fun clearInputs() {
        passwordField?.setText("")
        emailField?.setText("")
        codeField?.setText("")
    }

    /**
     * Disables the send-code button and shows the remaining seconds on it. With seconds=60 the
     * timer runs 60000 ms and ticks every 1000 ms; because millisUntilFinished/1000 truncates, a
     * tick at 59990 ms shows "59s". On finish the button gets its label back and is enabled again.
     */
    fun startCountdown(seconds: Int) {
        sendCodeButton?.isEnabled = false
        countDownTimer = object: CountDownTimer(seconds * 1000L, 1000L) {
            override fun onFinish() {
                sendCodeButton?.text = getResString(R.string.hw_msg_email_code)
                sendCodeButton?.isEnabled = true
            }

            override fun onTick(millisUntilFinished: Long) {
                sendCodeButton?.text = (millisUntilFinished / 1000).toString() + "s"
            }
        }.start()
    }

    fun setOnSubmitClickListener(listener: View.OnClickListener?) {
        this.submitListener = listener
    }

    fun getCode(): String {
        // The code field must exist and pass isValidCode. Unlike in isFormValid, a hidden code
        // container does not make this check pass.
        return if (codeField != null && AccountValidator.INSTANCE.isValidCode(codeField?.text.toString())) {
            codeField?.text.toString()
        } else {
            // An empty code field gets the code-empty message. A rejected non-empty code, or no
            // code field at all, gets the code-invalid message.
            DialogHelper.showMessage(activityRef.get(), getResString(if (codeField != null && codeField?.text.toString().isEmpty()) R.string.hw_error_code_empty else R.string.hw_error_code_invalid))
            ""
        }
    }

    /**
     * Stops any running timer and always restores the send-code label and enabled state, so it may
     * also be called when no countdown is running.
     */
    fun cancelCountdown() {
        countDownTimer?.let {
            it.cancel()
            countDownTimer = null
        }
        sendCodeButton?.text = getResString(R.string.hw_msg_email_code)
        sendCodeButton?.isEnabled = true
    }

    /**
     * This listener is called from onSendCodeClick only after the email check passes.
     */
    fun setOnSendCodeClickListener(listener: View.OnClickListener?) {
        this.sendCodeListener = listener
    }
}
