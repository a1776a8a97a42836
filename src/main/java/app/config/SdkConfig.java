/*
 * Local options of the login screens, off unless the embedding app sets them.
 */
package app.config;

public class SdkConfig {
    private static final SdkConfig INSTANCE = new SdkConfig();

    /** Shows the logo instead of the title on the login screen. */
    public boolean showLoginLogo;
    /** Asks for the email code on registration even when the product does not. */
    public boolean requireEmailCode;

    public static SdkConfig getInstance() {
        return INSTANCE;
    }
}
