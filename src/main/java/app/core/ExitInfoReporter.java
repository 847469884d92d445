/*
 * Runs one of two background jobs against a shared DiagnosticLogger, chosen by kind. Kind 0
 * refreshes the logger's environment: the sales channel from manifest metadata, the WebView
 * package details and the render mode. It then scans the system's list of past process exits and
 * records each new exit with a handled reason as a local event. Serious exits are also queued as
 * reports, and a persisted watermark advances so the same exits are not handled twice. Every kind
 * ends by calling flush, so kind 0 flushes only after the scan has appended or queued its events.
 */
package app.core;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.BaseBundle;
import android.os.Build;

import diagnostics.DiagnosticReports;
import telemetry.TelemetryStore;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

public final class ExitInfoReporter implements Runnable {

    public final int kind;
    public final DiagnosticLogger telemetry;

    public ExitInfoReporter(DiagnosticLogger telemetryReporter, int kind) {
        this.kind = kind;
        this.telemetry = telemetryReporter;
    }

    @Override
    public final void run() {
        int reportKind = this.kind;
        DiagnosticLogger telemetryReporter = this.telemetry;
        switch (reportKind) {
            case 0:
                Context context = telemetryReporter.appContext;
                // This fallback is kept when the metadata is missing, blank or cannot be read,
                // since any exception from the package manager lookup is swallowed.
                String channel = "standard";
                try {
                    // Without GET_META_DATA, metaData is not filled in.
                    BaseBundle bundle = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
                    if (bundle != null) {
                        String salesChannel = bundle.getString("land.deepseek.SALES_CHANNEL", "");
                        if (salesChannel != null && !salesChannel.trim().isEmpty()) {
                            // A blank or whitespace-only value is ignored. Otherwise the raw value
                            // goes through the identifier sanitizer with a limit of 48.
                            channel = LogSanitizer.sanitizeIdentifier(48, salesChannel);
                        }
                    }
                } catch (Exception unused) {
                }
                telemetryReporter.channel = channel;
                PendingRequest webViewPackageInfo = WebViewHelper.getWebViewPackageInfo(telemetryReporter.appContext);
                // The entry and owner of the returned PendingRequest are used as the WebView
                // package strings, first for setWebInfo and then for selectRenderMode.
                telemetryReporter.setWebInfo((String) webViewPackageInfo.entry, (String) webViewPackageInfo.owner);
                String userRenderMode = WebViewHelper.getUserRenderMode(telemetryReporter.appContext);
                RenderModeDecision decision = WebViewHelper.selectRenderMode(telemetryReporter.appContext, "main", (String) webViewPackageInfo.entry, (String) webViewPackageInfo.owner, null);
                Object modeLock = telemetryReporter.modeLock;
                boolean softwareRender = decision.softwareRender;
                // The computed software-render flag and the user render mode are applied together,
                // and only if modeOverridden is still false while modeLock is held. Once
                // modeOverridden is true, this job leaves both fields untouched.
                synchronized (modeLock) {
                    if (!telemetryReporter.modeOverridden) {
                        telemetryReporter.softwareRender = softwareRender;
                        telemetryReporter.renderMode = userRenderMode;
                    }
                }
                TelemetryStore telemetryStore = telemetryReporter.store;
                Context appContext = telemetryReporter.appContext;
                // Historical process exit reasons are only available from API 30.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // Any Throwable abandons the scan silently. If that happens before the
                    // watermark is saved, the same exits are handled again on the next run.
                    try {
                        ActivityManager activityManager = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
                        if (activityManager != null) {
                            List<ApplicationExitInfo> exitReasons = SystemBarsApi.getExitReasons(activityManager, appContext.getPackageName());
                            if (exitReasons != null && !exitReasons.isEmpty()) {
                                SharedPreferences sharedPreferences = appContext.getSharedPreferences("telemetry-state", Context.MODE_PRIVATE);
                                // last_exit_ts is a watermark, and only exits strictly newer than
                                // it are handled. lastExitTs stays fixed for the whole loop while
                                // newestExitTs tracks the newest timestamp seen. On first run it is
                                // 0, so every listed exit is handled.
                                long lastExitTs = sharedPreferences.getLong("last_exit_ts", 0L);
                                long newestExitTs = lastExitTs;
                                // Example: with a stored watermark of 100 and exits at 150, 120
                                // and 90, the exits at 150 and 120 are handled and 90 is skipped;
                                // 150 is saved afterwards. List order does not matter, because
                                // newestExitTs keeps the maximum.
                                for (ApplicationExitInfo applicationExitInfo : exitReasons) {
                                    long timestamp = applicationExitInfo.getTimestamp();
                                    if (timestamp > lastExitTs) {
                                        if (timestamp > newestExitTs) {
                                            newestExitTs = timestamp;
                                        }
                                        int reason = applicationExitInfo.getReason();
                                        int sdkInt = Build.VERSION.SDK_INT;
                                        // Other reasons give null and are not reported, but they
                                        // still advance the watermark.
                                        String exitReason = sdkInt >= Build.VERSION_CODES.R ? reason == ApplicationExitInfo.REASON_ANR ? "ANR" : reason == ApplicationExitInfo.REASON_CRASH_NATIVE ? "CRASH_NATIVE" : reason == ApplicationExitInfo.REASON_LOW_MEMORY ? "LOW_MEMORY" : reason == ApplicationExitInfo.REASON_CRASH ? "CRASH_JAVA" : reason == ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE ? "EXCESSIVE_RESOURCE" : reason == ApplicationExitInfo.REASON_SIGNALED ? "SIGNALED" : null : null;
                                        if (exitReason != null) {
                                            int importance = applicationExitInfo.getImportance();
                                            // Any importance from 1 up to and including
                                            // IMPORTANCE_VISIBLE counts as foreground, so visible
                                            // processes count as well. Zero or less counts as
                                            // background.
                                            boolean foreground = importance > 0 && importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
                                            int status = applicationExitInfo.getStatus();
                                            // Background kills by ordinary signals are not reported.
                                            if (!(reason == ApplicationExitInfo.REASON_SIGNALED && !foreground && (status == 9 || status == 15 || status == 0))) {
                                                // The platform reports PSS and RSS in kilobytes, and
                                                // integer division turns them into whole megabytes:
                                                // 524288 becomes 512, written as pss=512m. A value
                                                // under one megabyte gives 0 and is left out of the
                                                // summary.
                                                long pssMb = Math.max(0L, applicationExitInfo.getPss() / 1024);
                                                long rssMb = Math.max(0L, applicationExitInfo.getRss() / 1024);
                                                String sanitizeMessage = LogSanitizer.sanitizeMessage(110, applicationExitInfo.getDescription());
                                                // The summary always starts with fg=0 or fg=1. It
                                                // then adds pss, rss, a non-zero status and the
                                                // description sanitized to a limit of 110, each
                                                // after a space, for example "fg=1 pss=512m status=3
                                                // some description".
                                                StringBuilder sb = new StringBuilder(160);
                                                sb.append("fg=");
                                                sb.append(foreground ? 1 : 0);
                                                if (pssMb > 0) {
                                                    sb.append(" pss=");
                                                    sb.append(pssMb);
                                                    sb.append('m');
                                                }
                                                if (rssMb > 0) {
                                                    sb.append(" rss=");
                                                    sb.append(rssMb);
                                                    sb.append('m');
                                                }
                                                if (status != 0) {
                                                    sb.append(" status=");
                                                    sb.append(status);
                                                }
                                                if (!sanitizeMessage.isEmpty()) {
                                                    sb.append(' ');
                                                    sb.append(sanitizeMessage);
                                                }
                                                String summary = sb.toString();
                                                // The local event uses the exit's own timestamp
                                                // rather than the current time, and labels the exit
                                                // foreground_exit or background_exit.
                                                String buildEventJson = DiagnosticLogger.buildEventJson("native.exit_info", timestamp, null, foreground ? "foreground_exit" : "background_exit", "error", exitReason, status, null, null, exitReason, null, summary, null, null);
                                                if (buildEventJson != null) {
                                                    telemetryStore.append(buildEventJson);
                                                }
                                                // Only these exits go to the diagnostic queue: ANR
                                                // and native crash always, and low memory, resource
                                                // and signal kills only in the foreground. Java
                                                // crashes are stored locally only.
                                                boolean sendToQueue = reason == ApplicationExitInfo.REASON_ANR || reason == ApplicationExitInfo.REASON_CRASH_NATIVE || (foreground && (reason == ApplicationExitInfo.REASON_LOW_MEMORY || reason == ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE || reason == ApplicationExitInfo.REASON_SIGNALED));
                                                if (telemetryReporter.sentryEndpoint != null && sendToQueue) {
                                                    // Only ANR exits have their trace read. The trace is
                                                    // added to the queued summary after " | ", but not
                                                    // to the local event, which was built from the
                                                    // summary before this point.
                                                    String readTrace = reason == ApplicationExitInfo.REASON_ANR ? DiagnosticLogger.readTrace(applicationExitInfo) : "";
                                                    if (!readTrace.isEmpty()) {
                                                        summary = summary + " | " + readTrace;
                                                    }
                                                    // Tags sent with the report: the reason label,
                                                    // foreground as "1" or "0", and exit_status only
                                                    // when it is non-zero.
                                                    LinkedHashMap linkedHashMap = new LinkedHashMap();
                                                    linkedHashMap.put("exit_reason", exitReason);
                                                    linkedHashMap.put("foreground", foreground ? "1" : "0");
                                                    if (status != 0) {
                                                        linkedHashMap.put("exit_status", String.valueOf(status));
                                                    }
                                                    // The title follows the reason: AndroidANR,
                                                    // AndroidNativeCrash, AndroidForegroundOOM for a
                                                    // foreground low-memory kill,
                                                    // AndroidForegroundResourceKill or
                                                    // AndroidForegroundSignaledKill, with
                                                    // AndroidProcessExit as the fallback. An empty list
                                                    // is passed, and the exit timestamp is the report
                                                    // time.
                                                    telemetryStore.enqueue(DiagnosticReports.build(telemetryReporter.sentryEndpoint, telemetryReporter.createClientContext(), sdkInt >= Build.VERSION_CODES.R ? reason == ApplicationExitInfo.REASON_ANR ? "AndroidANR" : reason == ApplicationExitInfo.REASON_CRASH_NATIVE ? "AndroidNativeCrash" : reason == ApplicationExitInfo.REASON_LOW_MEMORY ? foreground ? "AndroidForegroundOOM" : "AndroidLowMemory" : reason == ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE ? "AndroidForegroundResourceKill" : reason == ApplicationExitInfo.REASON_SIGNALED ? "AndroidForegroundSignaledKill" : "AndroidProcessExit" : "AndroidProcessExit", summary, "error", "exit_info", Collections.EMPTY_LIST, linkedHashMap, timestamp));
                                                }
                                            }
                                        }
                                    }
                                }
                                // The watermark is written only when it moved, and apply saves it
                                // asynchronously. It also moves past filtered background signal
                                // kills.
                                if (newestExitTs > lastExitTs) {
                                    sharedPreferences.edit().putLong("last_exit_ts", newestExitTs).apply();
                                }
                            }
                        }
                    } catch (Throwable unused2) {
                    }
                }
                // Flush runs after the scan whether it succeeded, failed, or was skipped on an
                // older API level.
                telemetryReporter.flush();
                return;
            // Any other kind skips the refresh and the scan and only flushes.
            default:
                telemetryReporter.flush();
                return;
        }
    }
}
