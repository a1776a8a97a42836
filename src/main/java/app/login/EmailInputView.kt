/*
 * Binds an email EditText, its container and a clear icon found in a parent view, limits what can
 * be typed, and shows the clear icon only while there is text. Each edit reports to the optional
 * callback whether the text has reached six characters, which is a length check only. Full
 * validation happens when getEmail is called: on failure it shows an error dialog, marks the box
 * red and returns an empty string, so callers should treat "" as rejected.
 */
package app.login

import android.app.Activity
import android.text.Editable
import android.text.InputFilter
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import com.torrora.android.sdk.R
import java.lang.ref.WeakReference
import util.AccountValidator
import app.common.DialogHelper

class EmailInputView(parentView: View, activity: Activity) {
    var callback: EmailValidityListener? = null
    /**
     * Held weakly so this view does not keep the activity alive; once the activity is collected,
     * the activity handed to dialogs is null.
     */
    private var activityRef: WeakReference<Activity>? = null
    private var emailField: EditText? = null
    private var emailContainer: LinearLayout? = null
    private var clearIcon: ImageView? = null

    init {
        activityRef = WeakReference(activity)
        emailField = parentView.findViewById(R.id.et_email)
        emailContainer = parentView.findViewById(R.id.ll_email)
        clearIcon = parentView.findViewById(R.id.iv_email_clear)
        // Filters apply in order: the factory filter first, then a hard cap of 50 characters.
        emailField?.filters = arrayOf(InputFilterFactory.create(), InputFilter.LengthFilter(50))
        clearIcon?.setOnClickListener { view: View? -> this.onClearClick(view) }
        emailField?.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(editable: Editable?) {
                if ("" != editable?.toString()) {
                    clearIcon?.visibility = View.VISIBLE
                } else {
                    clearIcon?.visibility = View.GONE
                }
                callback?.onValidityChanged((editable?.length ?: 0) >= 6)
            }
        })
    }

    /**
     * Runs the full email check. On failure it shows a dialog and gives the container the error
     * background; on success it restores the normal background.
     */
    private fun validateEmail(): Boolean {
        val text = emailField?.text.toString()
        val isValid = AccountValidator.INSTANCE.isValidEmail(text)
        if (!isValid) {
            val activity = activityRef?.get()
            // An empty field gets the empty-email message; any other rejected text gets the
            // invalid-email message.
            DialogHelper.showMessage(activity, if (TextUtils.isEmpty(text)) activityRef?.get()?.getString(R.string.hw_error_email_empty) else activityRef?.get()?.getString(R.string.hw_error_email_invalid))
            emailContainer?.setBackgroundResource(R.drawable.hw_inputbox_bg_error)
        } else {
            emailContainer?.setBackgroundResource(R.drawable.hw_inputbox_bg_normal)
        }
        return isValid
    }

    private fun onClearClick(view: View?) {
        emailField?.setText("")
    }

    fun getEmail(): String? {
        // On failure this returns an empty string rather than null, and the dialog has already
        // been shown.
        return if (validateEmail()) {
            emailField?.text.toString()
        } else ""
    }

    fun clear() {
        emailField?.setText("")
    }

    interface EmailValidityListener {
        fun onValidityChanged(valid: Boolean)
    }
}
