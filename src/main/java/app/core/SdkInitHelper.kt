/*
 * Makes InitDataHolder hold the SDK's init data before a screen reads it.
 */
package app.core

import app.config.InitDataHolder
import com.torrora.android.sdk.SDKImpl

object SdkInitHelper {
    fun prepare() {
        InitDataHolder.setInitData(SDKImpl.getInstance().initData)
    }
}
