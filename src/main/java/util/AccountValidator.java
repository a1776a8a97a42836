/*
 * The rules of the account fields: email address, password of 6 to 20 characters, 6-digit code.
 */
package util;

import java.util.regex.Pattern;

public final class AccountValidator {
    /**
     * A shared instance; the validators keep no state, so one can serve every caller.
     */
    public static final AccountValidator INSTANCE = new AccountValidator();

    private static final Pattern EMAIL = Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}");
    private static final Pattern PASSWORD = Pattern.compile(".{6,20}");
    private static final Pattern CODE = Pattern.compile("[0-9]{6}");

    public boolean isValidEmail(String email) {
        return EMAIL.matcher(email).matches();
    }

    public boolean isValidPassword(String password) {
        return PASSWORD.matcher(password).matches();
    }

    public boolean isValidCode(String code) {
        return CODE.matcher(code).matches();
    }
}
