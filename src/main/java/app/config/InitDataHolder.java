package app.config;

import com.torrora.android.sdk.http.bean.InitData;

/**
 * Holds the product's init data from the server for the screens that read it.
 */
public class InitDataHolder {
    private static InitData initData;

    public static InitData getInitData() {
        return initData;
    }

    public static void setInitData(InitData data) {
        initData = data;
    }
}
