package app.core;

/**
 * Immutable value; all fields are set once in the constructor.
 */
public final class StatusHolder {
    public final int level;
    public final boolean critical;
    public final boolean agreement;

    public StatusHolder(int level, boolean critical, boolean agreement) {
        this.level = level;
        this.critical = critical;
        this.agreement = agreement;
    }
}
