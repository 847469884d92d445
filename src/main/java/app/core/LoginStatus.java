package app.core;

/**
 * Immutable status: a numeric code, a display label and an enabled flag.
 */
public final class LoginStatus {
    public final boolean enabled;
    public final String label;
    public final int code;

    public LoginStatus(final int code, final String label, final boolean enabled) {
        this.enabled = enabled;
        this.label = label;
        this.code = code;
    }
}
