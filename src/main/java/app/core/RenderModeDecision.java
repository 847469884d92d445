package app.core;

/**
 * Immutable render decision: the Chromium major version, the reason label and whether software
 * rendering is on.
 */
public final class RenderModeDecision {
    public final boolean softwareRender;
    public final String reason;
    public final int chromiumMajor;

    public RenderModeDecision(final int chromiumMajor, final String reason, final boolean softwareRender) {
        this.softwareRender = softwareRender;
        this.reason = reason;
        this.chromiumMajor = chromiumMajor;
    }
}
