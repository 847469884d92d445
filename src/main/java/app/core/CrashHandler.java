/*
 * Records an uncaught exception as a local fatal event and, when a diagnostic endpoint is set,
 * queues a full crash report for it. It then always hands the exception to the previously
 * installed handler. The store, endpoint, client context, event snapshot and previous handler all
 * come from the DiagnosticLogger given at construction.
 */
package app.core;

import java.util.LinkedHashMap;

import diagnostics.DiagnosticReports;
import telemetry.TelemetryStore;

public final class CrashHandler implements Thread.UncaughtExceptionHandler {

    public final DiagnosticLogger telemetry;

    public CrashHandler(DiagnosticLogger telemetryReporter) {
        this.telemetry = telemetryReporter;
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable e) {
        DiagnosticLogger telemetryReporter = this.telemetry;
        try {
            // One timestamp is taken so the local event and the queued report carry the same time.
            long currentTimeMillis = System.currentTimeMillis();
            String message = "";
            String simpleName = e != null ? e.getClass().getSimpleName() : "Throwable";
            if (e != null) {
                // The message goes through the sanitizer with a limit of 160. A null exception
                // leaves the message empty and the type name as Throwable.
                message = LogSanitizer.sanitizeMessage(160, e.getMessage());
            }
            String buildEventJson = DiagnosticLogger.buildEventJson("native.crash", currentTimeMillis, null, thread != null ? thread.getName() : "unknown", "fatal", "UNCAUGHT_JAVA", null, null, null, simpleName, null, message, null, null);
            if (buildEventJson != null) {
                telemetryReporter.store.append(buildEventJson);
            }
            if (telemetryReporter.sentryEndpoint != null) {
                if (e != null) {
                    LinkedHashMap linkedHashMap = new LinkedHashMap();
                    if (thread != null && thread.getName() != null) {
                        linkedHashMap.put("thread", thread.getName());
                    }
                    String buildCrashReport = DiagnosticReports.buildCrashReport(telemetryReporter.sentryEndpoint, telemetryReporter.createClientContext(), e, telemetryReporter.snapshotEvents(), linkedHashMap, currentTimeMillis);
                    TelemetryStore telemetryStore = telemetryReporter.store;
                    telemetryStore.enqueue(buildCrashReport);
                }
            }
        } catch (Throwable ignored) {
        } finally {
            // This runs even when recording failed, because every Throwable above is swallowed.
            // Chaining keeps the previous handler's behavior for the crashed thread.
            Thread.UncaughtExceptionHandler uncaughtExceptionHandler = telemetryReporter.previousHandler;
            if (uncaughtExceptionHandler != null) {
                uncaughtExceptionHandler.uncaughtException(thread, e);
            }
        }
    }
}
