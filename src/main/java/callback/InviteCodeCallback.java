/*
 * What InviteCodeFragment asks of the caller's activity that hosts it.
 */
package callback;

public interface InviteCodeCallback {
    void submitCode(String code);

    void onBack();
}
