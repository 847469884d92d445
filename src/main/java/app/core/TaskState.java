package app.core;

/**
 * The background tasks that are running now: chat replies, a history import, read-aloud and the
 * update download. MainActivity keeps the current value and BackgroundTaskService shows it; a
 * change always makes a new instance.
 */
public final class TaskState {
    /**
     * The flag is true but every item is null, so activeCount() is 0 and every status check is
     * false.
     */
    public static final TaskState EMPTY = new TaskState(true, null, null, null, null);

    /** While false, the chat and import tasks do not count; read-aloud and the download do. */
    public final boolean keepAlive;
    public final ChatTask chat;
    public final HistoryImportState importTask;
    public final ReadAloudItem tts;
    public final DownloadProgress download;

    public TaskState(
        boolean keepAlive,
        ChatTask chat,
        HistoryImportState importTask,
        ReadAloudItem tts,
        DownloadProgress download
    ) {
        this.keepAlive = keepAlive;
        this.chat = chat;
        this.importTask = importTask;
        this.tts = tts;
        this.download = download;
    }

    /**
     * The separator goes only between parts, never before the first. An empty part still adds a
     * separator if the builder is non-empty.
     */
    public static void appendSummary(StringBuilder builder, String part) {
        if (builder.length() > 0) {
            builder.append(" \u00b7 ");
        }
        builder.append(part);
    }

    /**
     * Chat and import count only while keepAlive is true; read-aloud and update always count.
     */
    public int activeCount() {
        return (
            (keepAlive && chat != null ? 1 : 0) +
            (keepAlive && importTask != null ? 1 : 0) +
            (tts != null ? 1 : 0) +
            (download != null ? 1 : 0)
        );
    }

    /** The tasks the page itself drives (chat, import, read-aloud), so its WebView must run. */
    public boolean keepsWebViewActive() {
        return (keepAlive &&
            (chat != null || importTask != null)) ||
            tts != null;
    }

    public boolean hasActiveTask() {
        return needsDataSync() || tts != null;
    }

    public boolean needsDataSync() {
        return (keepAlive &&
            (chat != null || importTask != null)) ||
            download != null;
    }

    /** A chat reply is the only data task (no import, no download). */
    public boolean hasChat() {
        return keepAlive && chat != null && importTask == null && download == null;
    }

    public boolean isReadAloudOnly() {
        return tts != null && activeCount() == 1;
    }

    /**
     * Only meaningful when exactly one item is active. An update counts as complete when
     * totalBytes <= 0.
     */
    public boolean isComplete() {
        if (activeCount() != 1) return false;
        DownloadProgress update = download;
        if (update != null) return update.totalBytes <= 0L;
        HistoryImportState importState = importTask;
        return (
            (keepAlive &&
                importState != null &&
                importState.indeterminate) ||
            (keepAlive && chat != null)
        );
    }

    /**
     * An update always reports 100. An import reports its max as the progress value.
     */
    public int getProgress() {
        if (activeCount() != 1) return 0;
        if (download != null) return 100;
        HistoryImportState importState = importTask;
        return keepAlive && importState != null
            ? importState.max
            : 0;
    }

    /**
     * Returns null unless exactly one item is active. Labels are checked in this order:
     * read-aloud, import, update, chat.
     */
    public String getControlAction() {
        if (activeCount() != 1) return null;
        ReadAloudItem item = tts;
        if (item != null) {
            return item.paused ? "resume-tts" : "pause-tts";
        }
        if (keepAlive && importTask != null) return "pause-import";
        if (download != null) return "cancel-update";
        if (keepAlive && chat != null) return "stop-chat";
        return null;
    }

    /**
     * Copy that keeps the current update while replacing the other state.
     */
    public TaskState withTasks(
        boolean keepAlive,
        ChatTask chat,
        HistoryImportState importTask,
        ReadAloudItem tts
    ) {
        return new TaskState(
            keepAlive,
            chat,
            importTask,
            tts,
            download
        );
    }
}
