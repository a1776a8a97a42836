/*
 * Stand-in for the store (Google Play billing, which can't be had here): no purchase is ever
 * paid, so every order ends as a failure with the store's message.
 */
package com.torrora.android.sdk.pay;

import android.app.Activity;

import com.torrora.android.sdk.QuickGameManager;
import com.torrora.android.sdk.bean.QGOrderInfo;

public class GooglePlayBilling {
    public static void purchase(Activity activity, String orderId, QGOrderInfo orderInfo,
                                QuickGameManager.QGPaymentCallback callback) {
        callback.onPayFailed(orderId, orderInfo.getGoodsId(), "Google Play billing is not available");
    }
}
