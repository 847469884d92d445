package app.core;

/**
 * Immutable recovery decision after a render loss or a blank screen: the level of the recovery
 * step, whether it falls back from hardware to software rendering, and its software flag (the
 * crashed renderer was software, or the retry renders in software).
 */
public final class RecoveryDecision {
    public final int level;
    public final boolean fallback;
    public final boolean software;

    public RecoveryDecision(int level, boolean fallback, boolean software) {
        this.level = level;
        this.fallback = fallback;
        this.software = software;
    }
}
