/*
 * Lets the user type an invite code, passes it to the hosting activity through InviteCodeCallback,
 * and shows the result as a toast. Input goes through the InputFilterFactory filter and is capped
 * at 50 characters. A text watcher shows the clear button only while there is text, and enables
 * submit once at least four characters are entered. Results arrive as ActionEvent on the main
 * thread through the event bus subscription, and only the event whose action is
 * "action.active_invite_code" is acted on.
 */
package app.account

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import callback.InviteCodeCallback
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import com.torrora.android.sdk.R
import com.torrora.android.sdk.base.BaseFragment
import app.common.DialogHelper
import app.event.ActionEvent
import app.login.InputFilterFactory
import java.lang.ref.WeakReference

/**
 * 邀请码界面
 */
class InviteCodeFragment : BaseFragment() {
    /**
     * A weak reference, so every call through get() does nothing if the activity is gone or does
     * not implement InviteCodeCallback.
     */
    private var listener: WeakReference<InviteCodeCallback>? = null
    private var codeInput: EditText? = null
    private var clearButton: ImageView? = null

    private fun submitClick(view: View) {
        val code: String = codeInput?.text.toString()

        // Empty input is dropped without any feedback, and the watcher already disables submit
        // below four characters.
        if (TextUtils.isEmpty(code)) {
            // Ignore
            return
        }
        listener?.get()?.submitCode(code)
    }

    /**
     * Setting empty text also fires the watcher, which hides the clear button and disables submit.
     */
    private fun clearClick(view: View) {
        // Clear the code input
        codeInput?.setText("")
    }

    private fun exitClick(view: View) {
        onBackPressed()
    }

    private fun initViews(view: View) {
        codeInput = view.findViewById(R.id.et_code)
        clearButton = view.findViewById(R.id.iv_clear)
        val submitButton = view.findViewById<TextView>(R.id.tv_submit)
        val exitButton = view.findViewById<View>(R.id.ib_exit)
        exitButton?.setOnClickListener { exitClick(it) }
        submitButton?.setOnClickListener { submitClick(it) }

        // The factory filter runs first, then LengthFilter truncates the result to 50 characters.
        codeInput?.filters = arrayOf(InputFilterFactory.create(),
            InputFilter.LengthFilter(50))
        clearButton?.setOnClickListener { clearClick(it) }

        codeInput?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Any text at all shows the clear button, even a single character.
                if ("" == s?.toString()) {
                    clearButton?.visibility = View.GONE
                }
                else {
                    clearButton?.visibility = View.VISIBLE
                }
                // The length is counted after filtering; for example "abc" keeps submit disabled,
                // while "abcd" enables it.
                if ((s?.length ?: 0) >= 4) {
                    submitButton?.isEnabled = true
                }
                else {
                    submitButton?.isEnabled = false
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
    }

    /**
     * Only the callback is told about the press; returning true marks it as handled here.
     */
    override fun onBackPressed(): Boolean {
        listener?.get()?.onBack()
        return true
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is InviteCodeCallback) {
            this.listener = WeakReference(context)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.hw_fragment_invite_code, container, false)
        initViews(view)
        return view
    }

    /**
     * Delivered on the main thread so the toast can be shown directly; a null event or any other
     * action is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: ActionEvent?) {
        if (event != null && "action.active_invite_code" == event.action) {
            if (event.success) {
                DialogHelper.showToast(requireActivity(), R.string.qg_str_success)
            } else {
                // On failure the event's own message is shown instead of the generic success
                // string.
                DialogHelper.showToast(requireActivity(), event.message)
            }
        }
    }
}
