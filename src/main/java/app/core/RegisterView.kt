/*
 * What RegisterFragment asks of its host: mail a code, and register the account.
 */
package app.core

interface RegisterView {
    fun sendEmailCode(email: String, type: Int)

    fun register(email: String, password: String, code: String?, referralId: String)
}
