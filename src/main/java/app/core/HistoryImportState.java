package app.core;

public final class HistoryImportState {
    public final String title;
    public final String subtitle;
    public final int max;
    public final int progress;
    public final boolean indeterminate;

    /**
     * Texts are capped at 80 and 140 with defaults. Progress is clamped to 0..max (12 of 10
     * becomes 10). A max of zero counts as indeterminate.
     */
    public HistoryImportState(String title, String subtitle, int progress,
                              int max, boolean indeterminate) {
        this.title = ThemeUtils.clampText(80, title, "正在导入历史对话");
        this.subtitle = ThemeUtils.clampText(140, subtitle, "正在导入…");
        this.max = Math.max(0, max);
        this.progress = this.max > 0
                ? Math.max(0, Math.min(progress, this.max))
                : 0;
        this.indeterminate = indeterminate || this.max <= 0;
    }
}
