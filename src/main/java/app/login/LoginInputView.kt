/*
 * Drives the email and password fields of a login form: it finds its views under the given parent,
 * attaches filters, text watchers and click handlers, and preloads saved email accounts from
 * AccountStore. Each edit resets that field's tip to the neutral hint and shows or hides the clear
 * and eye icons. getEmail and getPassword run validation, paint the error or normal state, and
 * return the text or an empty string. When two or more saved emails pass AccountValidator, the
 * more button opens a dropdown PopupWindow listing them. Picking a row fills the field, and
 * deleting a row removes it from the store, the list and the popup.
 */
package app.login

import account.AccountStore
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.text.Editable
import android.text.InputFilter
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ScrollView
import android.widget.TextView
import com.torrora.android.sdk.R
import util.AccountValidator
import java.lang.ref.WeakReference

class LoginInputView(activity: Activity, parentView: View) {
    /**
     * Later callbacks such as the popup and validation read the Activity through get() and return
     * early or use fixed fallback colors if it is gone; the text watchers in init use the
     * constructor's activity directly.
     */
    private val activityRef: WeakReference<Activity>?

    // Layout Views
    private val emailLayout: LinearLayout?
    private val emailInput: EditText?
    private val emailClear: ImageView?
    private val emailAlert: ImageView?
    private val emailTips: TextView?

    private val passwordLayout: LinearLayout?
    private val passwordInput: EditText?
    private val passwordTips: TextView?
    private val passwordAlert: ImageView?
    private val passwordClear: ImageView?
    private val passwordEye: ImageView?

    private val emailMore: FrameLayout?
    private val emailMoreIcon: ImageView?

    // Data
    private val accounts = mutableListOf<String>()
    /**
     * Null until the first showAccountPopup; every later show builds a new PopupWindow and
     * replaces this reference.
     */
    private var accountPopup: PopupWindow? = null
    /**
     * Told about password validity after every password edit; while null, nobody is notified.
     */
    private var listener: PasswordValidityListener? = null

    /**
     * Receives true when the password field holds at least six characters.
     */
    interface PasswordValidityListener {
        fun onValidityChanged(valid: Boolean)
    }

    /**
     * Dismisses a showing popup, otherwise builds and shows a fresh one from the current accounts
     * list.
     */
    private fun togglePopup(view: View) {
        if (accountPopup != null && accountPopup?.isShowing == true) {
            accountPopup!!.dismiss()
        } else {
            showAccountPopup()
        }
    }

    /**
     * Setting empty text fires the email watcher, which hides the clear icon and the tip.
     */
    private fun clearEmail(view: View) {
        emailInput?.setText("")
    }

    /**
     * Views missing from parentView come back null, so every use below is null-safe; the watchers
     * are attached before loadSavedAccounts so that its prefill runs through them.
     */
    init {
        activityRef = WeakReference(activity)

        // View Initialization
        emailLayout = parentView.findViewById(R.id.ll_email)
        emailInput = parentView.findViewById(R.id.et_email)
        emailClear = parentView.findViewById(R.id.iv_email_clear)
        emailAlert = parentView.findViewById(R.id.iv_email_alert)
        emailTips = parentView.findViewById(R.id.tv_tips_email)

        passwordLayout = parentView.findViewById(R.id.ll_password)
        passwordInput = parentView.findViewById(R.id.et_password)
        passwordTips = parentView.findViewById(R.id.tv_tips_password)
        passwordAlert = parentView.findViewById(R.id.iv_password_alert)
        passwordClear = parentView.findViewById(R.id.iv_password_clear)
        passwordEye = parentView.findViewById(R.id.iv_password_eye)

        emailMore = parentView.findViewById(R.id.fl_email_more)
        emailMoreIcon = parentView.findViewById(R.id.iv_email_more)

        // Event Listeners Setup
        val focusListener: (View, Boolean) -> Unit = { v, hasFocus ->
            if (hasFocus && accountPopup != null && accountPopup?.isShowing == true) {
                accountPopup?.dismiss()
            }
        }
        // One lambda on both fields: focusing either one closes the dropdown.
        emailInput?.onFocusChangeListener = View.OnFocusChangeListener(focusListener)
        passwordInput?.onFocusChangeListener = View.OnFocusChangeListener(focusListener)

        // Filters
        val inputFilter = InputFilterFactory.create()
        // The factory filter runs first, then input is capped at 50 characters; the password field
        // gets its own filter instance from a second create() call.
        emailInput?.filters = arrayOf(inputFilter, InputFilter.LengthFilter(50))
        // Tapping the field again while it already has focus still closes the dropdown.
        emailInput?.setOnClickListener(View.OnClickListener(::dismissAccountPopup))
        emailClear?.setOnClickListener { v -> clearEmail(v) }

        emailInput?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            // Any edit clears the error look back to the neutral hint; typing "a" shows the clear
            // icon and hint, and deleting it back to empty hides both.
            override fun afterTextChanged(editable: Editable?) {
                emailAlert?.visibility = View.GONE
                emailTips?.visibility = View.VISIBLE
                emailTips?.setTextColor(activity.resources.getColor(R.color.hw_inputBox_hint_textColor))
                emailTips?.text = activity.resources.getString(R.string.hw_inputBox_email_hint)

                if ("" != editable?.toString()) {
                    emailClear?.visibility = View.VISIBLE
                } else {
                    emailClear?.visibility = View.GONE
                    emailTips?.visibility = View.GONE
                }
            }
        })

        // Password input is capped at 20 characters.
        passwordInput?.filters = arrayOf(InputFilterFactory.create(), InputFilter.LengthFilter(20))
        passwordInput?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(editable: Editable?) {
                passwordAlert?.visibility = View.GONE
                passwordTips?.visibility = View.VISIBLE
                passwordTips?.setTextColor(activity.resources.getColor(R.color.hw_inputBox_hint_textColor))
                passwordTips?.text = activity.resources.getString(R.string.hw_inputBox_password_hint)

                if ("" == editable?.toString()) {
                    passwordClear?.visibility = View.GONE
                    passwordEye?.visibility = View.GONE
                    passwordTips?.visibility = View.GONE
                } else {
                    passwordClear?.visibility = View.VISIBLE
                    passwordEye?.visibility = View.VISIBLE
                }

                // This length check is independent of AccountValidator.isValidPassword; "abcde"
                // reports false, "abcdef" true, and a null editable counts as length 0.
                listener?.onValidityChanged((editable?.length ?: 0) >= 6)
            }
        })
        passwordClear?.setOnClickListener { v -> clearPassword(v) }
        passwordEye?.setOnClickListener { v -> togglePasswordVisibility(v) }
        emailMore?.setOnClickListener { v -> togglePopup(v) }

        loadSavedAccounts()
    }

    private fun clearPassword(view: View) {
        passwordInput?.setText("")
    }

    /**
     * Keeps only entries that pass isValidEmail, in store order. With none, the more button is
     * hidden; with one, it is prefilled and no dropdown is offered; with two or more, the first is
     * prefilled and the more button is enabled.
     */
    private fun loadSavedAccounts() {
        val savedAccounts = AccountStore.instance().getSavedAccounts()?.accounts
        if (savedAccounts.isNullOrEmpty()) {
            emailMore?.visibility = View.GONE
            return
        }

        // The list is not cleared first, so this relies on running once, from init.
        for (account in savedAccounts) {
            if (AccountValidator.INSTANCE.isValidEmail(account)) {
                accounts.add(account)
            }
        }

        if (accounts.size == 0) {
            emailMore?.visibility = View.GONE
            return
        }

        if (accounts.size == 1) {
            emailInput?.setText(accounts[0])
            emailMore?.visibility = View.GONE
            return
        }

        emailMore?.visibility = View.VISIBLE
        emailMore?.isClickable = true
        emailMore?.isFocusable = true
        emailClear?.visibility = View.GONE
        emailInput?.setText(accounts[0])
    }

    /**
     * Called from a row's delete icon; accounts is the same list object as the field, passed
     * through buildAccountList. If the deleted address is in the field, the field is cleared. The
     * row is dropped from the layout, the store and the list. When no rows remain, the more icon
     * is hidden and the popup closed. Otherwise the popup is resized to min(5, remaining) rows: 7
     * accounts minus one still gives 5 rows, while 3 minus one gives 2.
     */
    private fun removeAccount(
        accountText: TextView,
        emailInput: EditText,
        itemView: View,
        accountList: LinearLayout,
        accounts: MutableList<String>,
        view: View,
    ) {
        val store = AccountStore.instance()
        val accountToRemove = accountText.text.toString()

        if (emailInput.text.toString() == accountToRemove) {
            emailInput.setText("")
        }

        itemView.visibility = View.GONE
        accountList.removeView(itemView)
        store.removeAccount(accountToRemove)
        accounts.remove(accountToRemove)

        if (accountList.childCount == 0) {
            emailMoreIcon?.visibility = View.GONE
            accountPopup?.dismiss()
            accounts.clear()
        } else {
            accountList.invalidate()
            accountPopup?.let {
                // Prefers the email layout's width and falls back to the field's own width when
                // the layout was not found.
                val width = emailLayout?.width ?: emailInput.width
                val height = kotlin.math.min(5, accounts.size) * emailInput.height
                it.update(width, height)
            }
        }
    }

    /**
     * Closes the dropdown, resets the email error look when both alert and tips views exist, then
     * fills the field, which fires the email watcher.
     */
    private fun selectAccount(
        activity: Activity,
        emailInput: EditText,
        accountText: TextView,
        view: View,
    ) {
        accountPopup?.dismiss()
        if (emailAlert != null && emailTips != null) {
            emailAlert.visibility = View.GONE
            emailTips.setTextColor(activity.resources.getColor(R.color.hw_inputBox_hint_textColor))
            emailTips.text = activity.resources.getString(R.string.hw_inputBox_email_hint)
        }
        emailInput.setText(accountText.text.toString())
    }

    /**
     * Builds one row per account, each as wide as the email layout (or field) and as tall as the
     * field, so the popup height in rows matches the row count. Each click lambda captures its own
     * row's accountText and itemView, so select and delete act on that row only.
     */
    private fun buildAccountList(
        activity: Activity,
        accounts: MutableList<String>,
        emailInput: EditText,
    ): View {
        val accountList = LinearLayout(activity).apply {
            setBackgroundColor(Color.TRANSPARENT)
        }
        val layoutParams = LinearLayout.LayoutParams(
            emailLayout?.width ?: emailInput.width,
            emailInput.height
        )
        val inflater = activity.layoutInflater

        for (account in accounts) {
            // Inflated without a parent; size comes from the layoutParams passed to addView.
            val itemView = inflater.inflate(R.layout.qg_view_login_item, null)
            val accountText = itemView.findViewById<TextView>(R.id.qg_txt_login_item)!!
            accountText.text = account
            accountText.setOnClickListener { view -> selectAccount(activity, emailInput, accountText, view) }

            val deleteIcon = itemView.findViewById<ImageView>(R.id.qg_img_login_info_delete)!!
            deleteIcon.setOnClickListener { view -> removeAccount(accountText, emailInput, itemView, accountList, accounts, view) }

            accountList.addView(itemView, layoutParams)
        }

        val accountListLayoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        accountList.orientation = LinearLayout.VERTICAL
        accountList.layoutParams = accountListLayoutParams
        accountList.setPadding(1, 1, 1, 1)
        accountList.setBackgroundResource(R.drawable.qg_account_pop_bg)
        accountList.showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE
        accountList.dividerDrawable = activity.resources.getDrawable(R.drawable.qg_input_divider_s)

        accountList.invalidate()
        // The ScrollView lets lists longer than five rows scroll inside the fixed-height popup.
        return ScrollView(activity).apply {
            addView(accountList)
        }
    }

    /**
     * Returns silently if the Activity has been collected or the email field is missing. Height is
     * min(5, n) times the field height: 3 accounts with a 120px field give 360px, and 8 accounts
     * give 600px. The keyboard is hidden first and INPUT_METHOD_NOT_NEEDED stops the popup from
     * bringing it back; the popup drops down under the email field.
     */
    private fun showAccountPopup() {
        val activity = activityRef?.get() ?: return
        val emailInput = emailInput ?: return

        hideKeyboard(activity)
        val contentView = buildAccountList(activity, accounts, emailInput)
        val popupWidth = emailLayout?.width ?: emailInput.width
        val popupHeight = minOf(5, accounts.size) * emailInput.height

        accountPopup = PopupWindow(contentView, popupWidth, popupHeight).apply {
            inputMethodMode = PopupWindow.INPUT_METHOD_NOT_NEEDED
        }
        accountPopup?.showAsDropDown(emailInput)
    }

    /**
     * Uses the decor view's window token, so the keyboard closes whichever field has focus.
     */
    private fun hideKeyboard(activity: Activity) {
        val imm = activity.applicationContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(activity.window.decorView.windowToken, 0)
    }

    private fun dismissAccountPopup(v: View) {
        if (accountPopup != null && accountPopup?.isShowing == true) {
            accountPopup?.dismiss()
        }
    }

    /**
     * An invalid password shows the alert icon and a tip in the alert color, with separate
     * messages for empty and non-empty input. A valid one hides the alert and restores the neutral
     * hint. The layout background switches between error and normal either way.
     */
    private fun validatePassword(): Boolean {
        val password = passwordInput?.text.toString()
        val isValid = AccountValidator.INSTANCE.isValidPassword(password)

        if (!isValid) {
            passwordAlert?.visibility = View.VISIBLE
            passwordTips?.visibility = View.VISIBLE
            passwordTips?.setTextColor(
                activityRef?.get()?.resources?.getColor(R.color.hw_alert_content_textColor) ?: Color.YELLOW
            )
            if (TextUtils.isEmpty(password)) {
                passwordTips?.setText(R.string.hw_error_password_empty)
            } else {
                passwordTips?.setText(R.string.hw_error_password_invalid)
            }
        } else {
            passwordAlert?.visibility = View.GONE
            passwordTips?.setTextColor(
                activityRef?.get()?.resources?.getColor(R.color.hw_inputBox_hint_textColor) ?: Color.WHITE
            )
            passwordTips?.setText(R.string.hw_inputBox_password_hint)
        }

        passwordLayout?.setBackgroundResource(
            if (isValid) R.drawable.hw_inputbox_bg_normal else R.drawable.hw_inputbox_bg_error
        )
        return isValid
    }

    /**
     * Same flow as validatePassword, applied to the email field, its tips and its layout.
     */
    private fun validateEmail(): Boolean {
        val email = emailInput?.text.toString()
        val isValid = AccountValidator.INSTANCE.isValidEmail(email)

        if (!isValid) {
            emailAlert?.visibility = View.VISIBLE
            emailTips?.visibility = View.VISIBLE
            emailTips?.setTextColor(
                activityRef?.get()?.resources?.getColor(R.color.hw_alert_content_textColor) ?: Color.YELLOW
            )
            if (TextUtils.isEmpty(email)) {
                emailTips?.setText(R.string.hw_error_email_empty)
            } else {
                emailTips?.setText(R.string.hw_error_email_invalid)
            }
        } else {
            emailAlert?.visibility = View.GONE
            emailTips?.setTextColor(
                activityRef?.get()?.resources?.getColor(R.color.hw_inputBox_hint_textColor) ?: Color.WHITE
            )
            emailTips?.setText(activityRef?.get()?.resources?.getString(R.string.hw_inputBox_email_hint))
        }

        emailLayout?.setBackgroundResource(
            if (isValid) R.drawable.hw_inputbox_bg_normal else R.drawable.hw_inputbox_bg_error
        )
        return isValid
    }

    /**
     * Anything other than the HideReturns singleton counts as hidden, including the field's
     * initial state, so the first tap reveals the text.
     */
    private fun togglePasswordVisibility(v: View) {
        if (passwordInput?.transformationMethod != HideReturnsTransformationMethod.getInstance()) {
            showPassword()
        } else {
            hidePassword()
        }
    }

    /**
     * Every call reruns validation with its on-screen side effects; an empty result stands for
     * both empty and invalid input.
     */
    fun getPassword(): String {
        return if (validatePassword()) passwordInput?.text.toString() else ""
    }

    fun getEmail(): String {
        return if (validateEmail()) emailInput?.text.toString() else ""
    }

    /**
     * Reveals the characters and puts the cursor back at the end of the text.
     */
    fun showPassword() {
        passwordInput?.let {
            it.transformationMethod = HideReturnsTransformationMethod.getInstance()
            it.setSelection(it.text?.length ?: 0)
        }
        passwordEye?.setImageResource(R.drawable.hw_eye_open)
    }

    /**
     * Masks the characters and puts the cursor back at the end of the text.
     */
    fun hidePassword() {
        passwordInput?.let {
            it.transformationMethod = PasswordTransformationMethod.getInstance()
            it.setSelection(it.text?.length ?: 0)
        }
        passwordEye?.setImageResource(R.drawable.hw_eye_close)
    }

    /**
     * Does nothing if no popup has been created yet.
     */
    fun hideAccountPopup() {
        accountPopup?.dismiss()
    }

    fun getListener(): PasswordValidityListener? = listener

    fun setListener(listener: PasswordValidityListener?) {
        this.listener = listener
    }
}
