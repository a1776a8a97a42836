/*
 * Points in the login screens where the SDK records what happens.
 */
package app.hooks

import com.torrora.android.sdk.utils.log.QGLog

object LoginHooks {
    fun onEmailLoginCreate() {
        QGLog.d("LoginHooks", "onEmailLoginCreate")
    }
}
