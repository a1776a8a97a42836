/*
 * The new-password and confirm fields of the reset screen. The getters check like
 * AccountFormView's: an invalid password shows the message and gives "".
 */
package app.login

import android.app.Activity
import android.view.View
import android.widget.EditText
import app.common.DialogHelper
import com.torrora.android.sdk.R
import util.AccountValidator

class ResetPasswordForm(private val activity: Activity, parentView: View) {
    private val passwordField: EditText? = parentView.findViewById(R.id.et_password)
    private val confirmField: EditText? = parentView.findViewById(R.id.et_confirm_password)

    fun getPassword(): String = checkedPassword(passwordField)

    fun getConfirmPassword(): String = checkedPassword(confirmField)

    /**
     * Empties both fields.
     */
    fun start() {
        passwordField?.setText("")
        confirmField?.setText("")
    }

    private fun checkedPassword(field: EditText?): String {
        val text = field?.text.toString()
        return if (AccountValidator.INSTANCE.isValidPassword(text)) {
            text
        } else {
            DialogHelper.showMessage(activity, activity.getString(R.string.hw_error_password_invalid))
            ""
        }
    }
}
