/*
 * Puts the agreement wording from resources next to the agreement check box.
 */
package app.common

import android.app.Activity
import android.widget.TextView
import com.torrora.android.sdk.R

object AgreementTextHelper {
    fun bindAgreementText(activity: Activity, textView: TextView?) {
        textView?.text = activity.getString(R.string.sdk_agreement_content)
    }
}
