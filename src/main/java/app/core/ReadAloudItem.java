/*
 * Holds the display state of a read-aloud entry. Title and status are clamped to 80 and 140
 * characters, the status default depends on paused, and playable is true only when playing and not
 * paused.
 */
package app.core;

public final class ReadAloudItem {

    public final IconOption avatar;
    public final boolean paused;
    public final boolean playable;
    public final String status;
    public final String title;

    public ReadAloudItem(String title, String status, boolean playing, boolean paused, IconOption avatar) {
        this.title = ThemeUtils.clampText(80, title, "语音朗读");
        this.status = ThemeUtils.clampText(140, status, paused ? "已暂停" : "朗读中");
        this.playable = playing && !paused;
        this.paused = paused;
        this.avatar = avatar;
    }
}
