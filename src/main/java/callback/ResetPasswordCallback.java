/*
 * What the forgot-password screens ask of their host. resetPassword gets both typed passwords:
 * the host compares them.
 */
package callback;

public interface ResetPasswordCallback {
    void sendCode(String email, int type);

    void resetPassword(String account, String password, String confirm);

    void onBack();
}
