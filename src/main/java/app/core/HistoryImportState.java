package app.core;

public final class HistoryImportState {
    public final String title;
    public final String placeholder;
    public final int totalCount;
    public final int visibleCount;
    public final boolean complete;

    /**
     * Texts are capped at 80 and 140 with defaults. Visible count is clamped to 0..total (12 of 10
     * becomes 10). A total of zero counts as complete.
     */
    public HistoryImportState(String title, String placeholder, int visibleCount,
                              int totalCount, boolean complete) {
        this.title = ThemeUtils.clampText(80, title, "正在导入历史对话");
        this.placeholder = ThemeUtils.clampText(140, placeholder, "正在导入…");
        this.totalCount = Math.max(0, totalCount);
        this.visibleCount = this.totalCount > 0
                ? Math.max(0, Math.min(visibleCount, this.totalCount))
                : 0;
        this.complete = complete || this.totalCount <= 0;
    }
}
