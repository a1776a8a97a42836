package com.torrora.android.sdk;

/**
 * How the SDK logs in: with none set, it shows its own login view and logs in automatically with
 * the stored token.
 */
public class SDKConfig {
    private final boolean noLoginView;
    private final boolean noAutoLogin;

    private SDKConfig(Builder builder) {
        noLoginView = builder.noLoginView;
        noAutoLogin = builder.noAutoLogin;
    }

    public boolean isNoLoginView() {
        return noLoginView;
    }

    public boolean noAutoLogin() {
        return noAutoLogin;
    }

    public static class Builder {
        private boolean noLoginView;
        private boolean noAutoLogin;

        public Builder noLoginView() {
            noLoginView = true;
            return this;
        }

        public Builder noAutoLogin() {
            noAutoLogin = true;
            return this;
        }

        public SDKConfig build() {
            return new SDKConfig(this);
        }
    }
}
