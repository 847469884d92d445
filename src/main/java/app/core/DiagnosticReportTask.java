/*
 * Meant to run as a Runnable that records a manually triggered diagnostic through the owning
 * DiagnosticLogger's store: the optional raw event line first, then, when the owner has an
 * endpoint, a report from DiagnosticReports.build tagged with the owner's render and bridge
 * settings. Those settings are read from the owner when run executes, not when the task is built,
 * and the task ends by calling owner.flush.
 */
package app.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import diagnostics.DiagnosticReports;

/** Stores a manual diagnostic report, then flushes pending reports. */
public final class DiagnosticReportTask implements Runnable {
    public final DiagnosticLogger owner;
    public final String eventJson;
    /**
     * A value of zero or below leaves the chromium_major tag out; for example 0 adds nothing,
     * while 120 adds the tag "120".
     */
    public final int chromiumMajor;
    public final DeviceInfo info;
    public final String message;
    public final ArrayList<Breadcrumb> breadcrumbs;
    public final long timestampMs;

    public DiagnosticReportTask(DiagnosticLogger owner, String eventJson, int chromiumMajor, DeviceInfo info, String message,
            ArrayList<Breadcrumb> breadcrumbs, long timestampMs) {
        this.owner = owner;
        this.eventJson = eventJson;
        this.chromiumMajor = chromiumMajor;
        this.info = info;
        this.message = message;
        this.breadcrumbs = breadcrumbs;
        this.timestampMs = timestampMs;
    }

    /**
     * Queues the event line eventJson, then stores a report only if an endpoint is set. It always
     * resets retryAfter and flushes, so pending reports go out at once.
     */
    @Override
    public final void run() {
        if (eventJson != null) {
            owner.store.append(eventJson);
        }
        if (owner.sentryEndpoint != null) {
            // LinkedHashMap keeps the tags in the order they are put, so the report lists them the
            // same way each time.
            Map<String, String> tags = new LinkedHashMap<String, String>();
            tags.put("render_mode", owner.renderMode);
            tags.put("software_render", owner.softwareRender ? "1" : "0");
            tags.put("bridge_mode", owner.bridgeMode);
            if (chromiumMajor > 0) {
                tags.put("chromium_major", String.valueOf(chromiumMajor));
            }
            String payload = DiagnosticReports.build(
                owner.sentryEndpoint,
                info,
                "ManualDiagnosticReport",
                message,
                "info",
                "manual_debug",
                breadcrumbs,
                tags,
                timestampMs);
            owner.store.enqueue(payload);
        }
        owner.retryAfter = 0L;
        owner.flush();
    }
}
