/*
 * These initializers are the values used before init, because SDKImpl returns a new InitData when
 * the holder is empty: registration asks for a mail code, invites are closed and both policy
 * notices are shown.
 */
package com.torrora.android.sdk.http.bean;

/**
 * What the server tells the SDK about the product at init.
 */
public class InitData {
    /**
     * This flag is static, so every instance shares it, and it is not part of the data any one
     * init returns.
     */
    public static boolean showEmailLogin = true;

    public ProductConfig productConfig = new ProductConfig();
    public boolean showLoginPolicy = true;
    public boolean showPolicy = true;

    public static class ProductConfig {
        public boolean regMailVerify = true;
        public RegInvite regInvite = new RegInvite();
    }

    public static class RegInvite {
        /**
         * False by default, so invites stay closed unless the server's data sets it.
         */
        public boolean open;

        public boolean isOpen() {
            return open;
        }
    }

    public boolean showLoginServicesAndPrivacyPolicy() {
        return showLoginPolicy;
    }

    public boolean showServicesAndPrivacyPolicy() {
        return showPolicy;
    }
}
