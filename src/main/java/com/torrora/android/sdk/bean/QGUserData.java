/*
 * An immutable snapshot that SdkManager.getUser builds from the current account on each call, so a
 * login or logout that comes later does not change an instance the game already holds. The token
 * is the same one that UserInfoManager stores for auto login.
 */
package com.torrora.android.sdk.bean;

/**
 * The logged-in user as the game sees it.
 */
public class QGUserData {
    private final String uid;
    private final String userName;
    private final String token;
    private final boolean guest;

    public QGUserData(String uid, String userName, String token, boolean guest) {
        this.uid = uid;
        this.userName = userName;
        this.token = token;
        this.guest = guest;
    }

    public String getUid() {
        return uid;
    }

    public String getUserName() {
        return userName;
    }

    public String getToken() {
        return token;
    }

    public boolean isGuest() {
        return guest;
    }
}
