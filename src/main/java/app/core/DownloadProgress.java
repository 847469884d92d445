/*
 * Holds a display snapshot of a download: the label is clamped to 40 characters, the percent to
 * 0–100, and both byte counts are floored at zero.
 */
package app.core;

import java.util.Locale;

public final class DownloadProgress {
    public final String label;
    public final long totalBytes;
    public final long downloadedBytes;
    public final int percent;

    public DownloadProgress(String changePrompt, int saveState, long lastValidationTime, long tokenExpiryTime) {
        this.label = ThemeUtils.clampText(40, changePrompt, "");
        this.percent = Math.max(0, Math.min(100, saveState));
        this.downloadedBytes = Math.max(0L, lastValidationTime);
        this.totalBytes = Math.max(0L, tokenExpiryTime);
    }

    public String formatProgress() {
        long total = this.totalBytes;
        // With total 10485760, downloaded 5242880 and percent 50 this gives "5.0 MB / 10.0 MB
        // (50%)". The percent is shown as passed, not derived from the bytes. A zero total shows
        // the fixed placeholder text.
        if (total > 0L) {
            return String.format(Locale.US, "%.1f MB / %.1f MB (%d%%)", Double.valueOf(this.downloadedBytes / 1048576.0d), Double.valueOf(total / 1048576.0d), Integer.valueOf(this.percent));
        }
        return "正在下载…";
    }
}
