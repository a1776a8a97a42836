/*
 * Base of the login screen: its host activity performs the logins and opens the other screens.
 */
package app.core

import com.torrora.android.sdk.base.BaseFragment

abstract class BaseLoginFragment : BaseFragment() {
    interface LoginHandler {
        fun guestLogin()

        fun emailLogin(email: String, password: String)

        fun openForgotPassword()

        fun openRegister()
    }

    protected val loginHandler: LoginHandler
        get() = requireActivity() as LoginHandler
}
