package app.core;

import android.os.SystemClock;

/**
 * Queues one event line on the telemetry worker. Kind 0 (a screenshot) flushes at once; any other
 * kind flushes only when the last flush is at least 30 s old, so bursts of events share one upload.
 */
public final class DiagnosticsFlushTask implements Runnable {
    private static final long FLUSH_INTERVAL_MS = 30000L;

    public final DiagnosticLogger owner;
    public final String json;
    public final int kind;

    public DiagnosticsFlushTask(DiagnosticLogger owner, String json, int kind) {
        this.owner = owner;
        this.json = json;
        this.kind = kind;
    }

    @Override
    public final void run() {
        owner.store.append(json);
        if (kind == 0 || SystemClock.elapsedRealtime() - owner.lastFlushTime >= FLUSH_INTERVAL_MS) {
            owner.flush();
        }
    }
}
