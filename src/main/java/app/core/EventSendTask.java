/*
 * Captures the parts of one error report at construction; when run, builds the envelope through
 * DiagnosticReports.build with the owner's sentryEndpoint and queues it in the owner's store
 * before flushing.
 */
package app.core;

import java.util.ArrayList;
import java.util.Map;

import diagnostics.DiagnosticReports;

/** Stores one error report as an envelope, then flushes at once. */
public final class EventSendTask implements Runnable {
    public final DiagnosticLogger owner;
    public final DeviceInfo info;
    public final String type;
    public final String message;
    public final String component;
    public final ArrayList<Breadcrumb> breadcrumbs;
    public final Map<String, String> tags;
    public final long timestampMs;

    public EventSendTask(DiagnosticLogger owner, DeviceInfo info, String type, String message, String component,
            ArrayList<Breadcrumb> breadcrumbs, Map<String, String> tags, long timestampMs) {
        this.owner = owner;
        this.info = info;
        this.type = type;
        this.message = message;
        this.component = component;
        this.breadcrumbs = breadcrumbs;
        this.tags = tags;
        this.timestampMs = timestampMs;
    }

    @Override
    public final void run() {
        // The level is always "error"; the breadcrumbs and tags are passed to build as this task
        // holds them.
        owner.store.enqueue(DiagnosticReports.build(owner.sentryEndpoint, info, type, message, "error",
                component, breadcrumbs, tags, timestampMs));
        // Unlike DiagnosticsFlushTask, no 30 s interval check applies here: every report flushes
        // right after it is queued.
        owner.flush();
    }
}
