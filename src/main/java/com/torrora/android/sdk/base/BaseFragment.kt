/*
 * Base of the SDK's screens (platform fragments). A screen with @Subscribe methods is on the event
 * bus from onStart to onStop; the bus refuses a subscriber without them.
 */
package com.torrora.android.sdk.base

import android.app.Activity
import android.app.Fragment
import android.content.Context
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

open class BaseFragment : Fragment() {
    /**
     * Returns true when the screen handled the back press.
     */
    open fun onBackPressed(): Boolean = false

    fun requireActivity(): Activity = activity ?: throw IllegalStateException("Fragment $this not attached to an activity.")

    fun requireContext(): Context = context ?: throw IllegalStateException("Fragment $this not attached to a context.")

    override fun onStart() {
        super.onStart()
        if (hasSubscribers()) EventBus.getDefault().register(this)
    }

    override fun onStop() {
        if (hasSubscribers()) EventBus.getDefault().unregister(this)
        super.onStop()
    }

    private fun hasSubscribers() = javaClass.methods.any { it.isAnnotationPresent(Subscribe::class.java) }
}
