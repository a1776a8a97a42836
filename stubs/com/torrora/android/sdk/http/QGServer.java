/*
 * Stand-in for the SDK's server (not reachable from here): one per process, in memory. It keeps
 * the products' init data, the accounts (guest by device id, email and password, Facebook and
 * Google ids, a token per login), the 6-digit codes it "mails" by writing them to the log, the
 * roles and the orders.
 */
package com.torrora.android.sdk.http;

import android.text.TextUtils;
import android.util.Log;

import com.torrora.android.sdk.bean.QGOrderInfo;
import com.torrora.android.sdk.bean.QGRoleInfo;
import com.torrora.android.sdk.http.bean.InitData;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class QGServer {
    private static final QGServer INSTANCE = new QGServer();

    public static QGServer get() {
        return INSTANCE;
    }

    public static class ServerException extends Exception {
        ServerException(String message) {
            super(message);
        }
    }

    public static class Account {
        public final String uid;
        public final boolean guest;
        public String userName;
        public String token;
        public String email;
        String password;
        String deviceId;
        public String facebookId;
        public String googleId;
        public final List<QGRoleInfo> roles = new ArrayList<>();

        Account(String uid, boolean guest, String userName) {
            this.uid = uid;
            this.guest = guest;
            this.userName = userName;
        }
    }

    private final Map<String, InitData> products = new HashMap<>();
    private final List<Account> accounts = new ArrayList<>();
    /** Codes sent, by type and email ("1:a@b.c"). */
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, QGOrderInfo> orders = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    public synchronized InitData init(String productCode) throws ServerException {
        if (TextUtils.isEmpty(productCode)) {
            throw new ServerException("unknown product");
        }
        InitData data = products.get(productCode);
        if (data == null) {
            data = new InitData();
            products.put(productCode, data);
        }
        return data;
    }

    private Account create(boolean guest, String userName) {
        Account account = new Account(String.valueOf(100001 + accounts.size()), guest, userName);
        accounts.add(account);
        return account;
    }

    private Account login(Account account) {
        account.token = UUID.randomUUID().toString();
        return account;
    }

    private Account find(String field, String value) {
        for (Account account : accounts) {
            String own = "uid".equals(field) ? account.uid : "email".equals(field) ? account.email
                    : "device".equals(field) ? account.deviceId : "facebook".equals(field) ? account.facebookId
                    : "google".equals(field) ? account.googleId : account.token;
            if (value != null && value.equals(own)) {
                return account;
            }
        }
        return null;
    }

    public synchronized Account guestLogin(String deviceId) {
        Account account = find("device", deviceId);
        if (account == null) {
            account = create(true, "guest" + (accounts.size() + 100001));
            account.deviceId = deviceId;
        }
        return login(account);
    }

    public synchronized Account checkToken(String token) throws ServerException {
        Account account = find("token", token);
        if (account == null) {
            throw new ServerException("login expired");
        }
        return account;
    }

    public synchronized Account emailLogin(String email, String password) throws ServerException {
        Account account = find("email", email);
        if (account == null) {
            throw new ServerException("unknown email");
        }
        if (!account.password.equals(password)) {
            throw new ServerException("wrong password");
        }
        return login(account);
    }

    /**
     * Type 1 is for a registration (the email must be free), type 4 for a password reset (the
     * email must have an account).
     */
    public synchronized void sendCode(String email, int type) throws ServerException {
        Account account = find("email", email);
        if (type == 1 && account != null) {
            throw new ServerException("email taken");
        }
        if (type == 4 && account == null) {
            throw new ServerException("unknown email");
        }
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(type + ":" + email, code);
        Log.i("QGServer", "code for " + email + ": " + code);
    }

    /**
     * The code may be null only when the product does not ask for mail verification.
     */
    public synchronized Account register(String email, String password, String code, String referralId) throws ServerException {
        if (find("email", email) != null) {
            throw new ServerException("email taken");
        }
        boolean verify = false;
        for (InitData data : products.values()) {
            verify |= data.productConfig.regMailVerify;
        }
        if ((code != null || verify) && (code == null || !code.equals(codes.get("1:" + email)))) {
            throw new ServerException("wrong code");
        }
        codes.remove("1:" + email);
        Account account = create(false, email);
        account.email = email;
        account.password = password;
        return login(account);
    }

    /**
     * Needs a reset code sent to that email first.
     */
    public synchronized void resetPassword(String email, String password) throws ServerException {
        Account account = find("email", email);
        if (account == null || codes.remove("4:" + email) == null) {
            throw new ServerException("send a code to this email first");
        }
        account.password = password;
    }

    /**
     * Logs in the account linked to that Facebook or Google id, made on first sight.
     */
    public synchronized Account thirdLogin(String platform, String thirdId, String userName) {
        Account account = find(platform, thirdId);
        if (account == null) {
            account = create(false, userName);
            link(account, platform, thirdId);
        }
        return login(account);
    }

    private void link(Account account, String platform, String thirdId) {
        if ("facebook".equals(platform)) {
            account.facebookId = thirdId;
        } else {
            account.googleId = thirdId;
        }
    }

    /**
     * Links a Facebook or Google id to the account, unless another account has it.
     */
    public synchronized Account bind(String uid, String platform, String thirdId) throws ServerException {
        Account account = find("uid", uid);
        if (account == null) {
            throw new ServerException("not logged in");
        }
        Account owner = find(platform, thirdId);
        if (owner != null && owner != account) {
            throw new ServerException("this " + platform + " account is linked to another account");
        }
        link(account, platform, thirdId);
        return account;
    }

    /**
     * Keeps the role, replacing the one with the same id on the same game server.
     */
    public synchronized void saveRole(String uid, QGRoleInfo role) throws ServerException {
        Account account = find("uid", uid);
        if (account == null) {
            throw new ServerException("not logged in");
        }
        for (QGRoleInfo old : account.roles) {
            if (TextUtils.equals(old.getRoleId(), role.getRoleId()) && TextUtils.equals(old.getServerId(), role.getServerId())) {
                account.roles.remove(old);
                break;
            }
        }
        account.roles.add(role);
        Log.i("QGServer", "role " + role.getRoleName() + " (" + role.getRoleId() + ", level " + role.getRoleLevel() + ") of " + uid);
    }

    public synchronized Account getAccount(String uid) {
        return find("uid", uid);
    }

    /**
     * Makes an order id for the user's order.
     */
    public synchronized String createOrder(String uid, QGOrderInfo order) throws ServerException {
        if (find("uid", uid) == null) {
            throw new ServerException("not logged in");
        }
        String orderId = "QG" + (orders.size() + 1);
        orders.put(orderId, order);
        Log.i("QGServer", "order " + orderId + " of " + uid + ": " + order.getGoodsId() + " " + order.getAmount() + " " + order.getExtrasParams());
        return orderId;
    }

    public synchronized QGOrderInfo getOrder(String orderId) {
        return orders.get(orderId);
    }
}
