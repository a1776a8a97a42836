package com.torrora.android.sdk;

import android.content.Context;

import com.torrora.android.sdk.http.bean.InitData;

import app.config.InitDataHolder;

/**
 * Gives the SDK's screens the product's init data and the app context.
 */
public class SDKImpl {
    private static final SDKImpl INSTANCE = new SDKImpl();

    public static SDKImpl getInstance() {
        return INSTANCE;
    }

    /**
     * The init data from the server, or the defaults before init.
     */
    public InitData getInitData() {
        InitData initData = InitDataHolder.getInitData();
        return initData == null ? new InitData() : initData;
    }

    public Context getAppContext() {
        return SdkManager.getInstance().getContext();
    }
}
