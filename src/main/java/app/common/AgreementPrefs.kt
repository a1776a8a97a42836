/*
 * Keeps whether the user accepted the terms and the privacy policy, across launches.
 */
package app.common

import android.content.Context

object AgreementPrefs {
    fun isAgreed(context: Context): Boolean = prefs(context).getBoolean("agreed", false)

    fun setAgreed(context: Context, agreed: Boolean) {
        prefs(context).edit().putBoolean("agreed", agreed).apply()
    }

    private fun prefs(context: Context) = context.getSharedPreferences("qg_agreement", Context.MODE_PRIVATE)
}
