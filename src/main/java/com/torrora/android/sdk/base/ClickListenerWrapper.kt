/*
 * A click listener that forwards each click to the listener it wraps.
 */
package com.torrora.android.sdk.base

import android.view.View

class ClickListenerWrapper(private val listener: View.OnClickListener) : View.OnClickListener {
    override fun onClick(v: View) {
        listener.onClick(v)
    }
}
