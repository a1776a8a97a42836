/*
 * SdkManager.onLogin writes the user id and token here and logout clears them; getUserInfo reads
 * them back for auto login. Every access reaches the preferences through SdkManager's context, so
 * QuickGameManager.init must have run before any call. Writes use apply, so a value can be read
 * back at once even before it is on disk.
 */
package com.torrora.android.sdk.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.torrora.android.sdk.SdkManager;

/**
 * Keeps the last login (user id and token) in SharedPreferences, so that auto login works after
 * a restart.
 */
public class UserInfoManager {
    private static final UserInfoManager INSTANCE = new UserInfoManager();

    public static UserInfoManager getInstance() {
        return INSTANCE;
    }

    /**
     * An immutable pair read from the preferences, and its token may be null.
     */
    public static class UserInfo {
        private final String userId;
        private final String token;

        UserInfo(String userId, String token) {
            this.userId = userId;
            this.token = token;
        }

        public String getUserId() {
            return userId;
        }

        public String getToken() {
            return token;
        }
    }

    private SharedPreferences prefs() {
        // The "qg_user" file holds only the two keys written here, so clear empties the whole
        // file.
        return SdkManager.getInstance().getContext().getSharedPreferences("qg_user", Context.MODE_PRIVATE);
    }

    /**
     * Null when nobody is logged in.
     */
    public UserInfo getUserInfo() {
        String userId = prefs().getString("userId", null);
        // Only userId decides whether a login exists; the token is read separately and can be
        // null.
        return userId == null ? null : new UserInfo(userId, prefs().getString("token", null));
    }

    public void saveUserInfo(String userId, String token) {
        // Both keys go in one edit, so they change together; putString with a null userId removes
        // that key, and getUserInfo then returns null.
        prefs().edit().putString("userId", userId).putString("token", token).apply();
    }

    public void clear() {
        prefs().edit().clear().apply();
    }
}
