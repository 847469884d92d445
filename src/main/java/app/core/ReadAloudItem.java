package app.core;

public final class ReadAloudItem {

    public final IconOption callback;
    public final boolean paused;
    public final boolean playable;
    public final String status;
    public final String title;

    /**
     * Text is clamped with defaults ("语音朗读", and "已暂停" or "朗读中" depending on paused). A paused
     * item is never playable.
     */
    public ReadAloudItem(String str, String str2, boolean z, boolean z2, IconOption iconOption) {
        this.title = ThemeUtils.clampText(80, str, "语音朗读");
        this.status = ThemeUtils.clampText(140, str2, z2 ? "已暂停" : "朗读中");
        this.playable = z && !z2;
        this.paused = z2;
        this.callback = iconOption;
    }
}
