/*
 * The emails that logged in on this device, newest first, for the login screen's dropdown.
 */
package account

import android.content.Context
import com.torrora.android.sdk.SDKImpl

class AccountStore private constructor() {
    class SavedAccounts(val accounts: List<String>)

    /**
     * Stored newline-joined; a missing key's default "" splits to one empty entry, which the
     * filter drops, so the list is empty.
     */
    fun getSavedAccounts(): SavedAccounts =
        SavedAccounts(prefs().getString("accounts", "")!!.split("\n").filter { it.isNotEmpty() })

    fun saveAccount(email: String) {
        // Moves the email to the front without a second copy: with [a, b], saving b gives [b, a].
        store(listOf(email) + getSavedAccounts().accounts.minus(email))
    }

    fun removeAccount(email: String) {
        store(getSavedAccounts().accounts.minus(email))
    }

    private fun store(accounts: List<String>) {
        prefs().edit().putString("accounts", accounts.joinToString("\n")).apply()
    }

    /**
     * Works only after SdkManager.init has set the app context.
     */
    private fun prefs() = SDKImpl.getInstance().appContext.getSharedPreferences("qg_accounts", Context.MODE_PRIVATE)

    companion object {
        private val store = AccountStore()

        fun instance(): AccountStore = store
    }
}
