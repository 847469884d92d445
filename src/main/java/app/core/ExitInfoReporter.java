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

/**
 * Runnable that branches on kind. Kind 0 resolves the channel, WebView info and render mode,
 * reports new process exits, then flushes. Any other kind only flushes.
 */
public final class ExitInfoReporter implements Runnable {

    public final int kind;
    public final DiagnosticLogger telemetry;

    public ExitInfoReporter(DiagnosticLogger telemetryReporter, int i) {
        this.kind = i;
        this.telemetry = telemetryReporter;
    }

    @Override
    public final void run() {
        int i = this.kind;
        DiagnosticLogger telemetryReporter = this.telemetry;
        switch (i) {
            case 0:
                Context context = telemetryReporter.appContext;
                String string = "standard";
                // A missing, blank or unreadable meta-data value leaves the channel as "standard",
                // because every exception is swallowed.
                try {
                    // Without GET_META_DATA, metaData is not filled in.
                    BaseBundle bundle = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
                    if (bundle != null) {
                        String string2 = bundle.getString("land.deepseek.SALES_CHANNEL", "");
                        if (string2 != null && !string2.trim().isEmpty()) {
                            string = LogSanitizer.sanitizeIdentifier(48, string2);
                        }
                    }
                } catch (Exception unused) {
                }
                telemetryReporter.channel = string;
                PendingRequest webViewPackageInfo = WebViewHelper.getWebViewPackageInfo(telemetryReporter.appContext);
                telemetryReporter.setWebInfo((String) webViewPackageInfo.entry, (String) webViewPackageInfo.owner);
                String userRenderMode = WebViewHelper.getUserRenderMode(telemetryReporter.appContext);
                RenderModeDecision decision = WebViewHelper.selectRenderMode(telemetryReporter.appContext, "main", (String) webViewPackageInfo.entry, (String) webViewPackageInfo.owner, null);
                Object obj = telemetryReporter.modeLock;
                boolean z = decision.softwareRender;
                // Checked under modeLock so an override set elsewhere is never replaced by these
                // computed defaults.
                synchronized (obj) {
                    if (!telemetryReporter.modeOverridden) {
                        telemetryReporter.softwareRender = z;
                        telemetryReporter.renderMode = userRenderMode;
                    }
                }
                TelemetryStore telemetryStore = telemetryReporter.store;
                Context context2 = telemetryReporter.appContext;
                // Historical process exit reasons are only available from API 30.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    try {
                        ActivityManager activityManager = (ActivityManager) context2.getSystemService(Context.ACTIVITY_SERVICE);
                        if (activityManager != null) {
                            List<ApplicationExitInfo> exitReasons = SystemBarsApi.getExitReasons(activityManager, context2.getPackageName());
                            if (exitReasons != null && !exitReasons.isEmpty()) {
                                SharedPreferences sharedPreferences = context2.getSharedPreferences("telemetry-state", Context.MODE_PRIVATE);
                                // last_exit_ts is a watermark, and only exits strictly newer than
                                // it are handled. j stays fixed for the whole loop while j2 tracks
                                // the newest timestamp seen. On first run it is 0, so every listed
                                // exit is handled.
                                long j = sharedPreferences.getLong("last_exit_ts", 0L);
                                long j2 = j;
                                for (ApplicationExitInfo applicationExitInfo : exitReasons) {
                                    long timestamp = applicationExitInfo.getTimestamp();
                                    if (timestamp > j) {
                                        if (timestamp > j2) {
                                            j2 = timestamp;
                                        }
                                        int reason = applicationExitInfo.getReason();
                                        int i2 = Build.VERSION.SDK_INT;
                                        // The codes are ApplicationExitInfo reasons: 2 SIGNALED, 3
                                        // LOW_MEMORY, 4 CRASH, 5 CRASH_NATIVE, 6 ANR, 9
                                        // EXCESSIVE_RESOURCE_USAGE. Other reasons give null and
                                        // are not reported, but they still advance the watermark.
                                        String str = i2 >= 30 ? reason == 6 ? "ANR" : reason == 5 ? "CRASH_NATIVE" : reason == 3 ? "LOW_MEMORY" : reason == 4 ? "CRASH_JAVA" : reason == 9 ? "EXCESSIVE_RESOURCE" : reason == 2 ? "SIGNALED" : null : null;
                                        if (str != null) {
                                            int importance = applicationExitInfo.getImportance();
                                            // Importance from 1 to 200 (foreground through
                                            // visible) counts as foreground. Zero or higher values
                                            // count as background.
                                            boolean z2 = importance > 0 && importance <= 200;
                                            int status = applicationExitInfo.getStatus();
                                            // Background kills by ordinary signals are not reported.
                                            if (!(reason == 2 && !z2 && (status == 9 || status == 15 || status == 0))) {
                                                // PSS and RSS are in kB, so /1024 gives MB: 262144
                                                // kB becomes 256m. Anything under 1024 kB rounds to
                                                // 0 and is left out.
                                                long max = Math.max(0L, applicationExitInfo.getPss() / 1024);
                                                long max2 = Math.max(0L, applicationExitInfo.getRss() / 1024);
                                                String sanitizeMessage = LogSanitizer.sanitizeMessage(110, applicationExitInfo.getDescription());
                                                // Produces a summary such as "fg=1 pss=256m status=9
                                                // <description>".
                                                StringBuilder sb = new StringBuilder(160);
                                                sb.append("fg=");
                                                sb.append(z2 ? 1 : 0);
                                                if (max > 0) {
                                                    sb.append(" pss=");
                                                    sb.append(max);
                                                    sb.append('m');
                                                }
                                                if (max2 > 0) {
                                                    sb.append(" rss=");
                                                    sb.append(max2);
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
                                                String sb2 = sb.toString();
                                                String buildEventJson = DiagnosticLogger.buildEventJson("native.exit_info", timestamp, null, z2 ? "foreground_exit" : "background_exit", "error", str, status, null, null, str, null, sb2, null, null);
                                                if (buildEventJson != null) {
                                                    telemetryStore.append(buildEventJson);
                                                }
                                                // Only these exits go to the diagnostic queue: ANR
                                                // and native crash always, and low memory, resource
                                                // and signal kills only in the foreground. Java
                                                // crashes (4) are stored locally only.
                                                boolean z3 = reason == 6 || reason == 5 || (z2 && (reason == 3 || reason == 9 || reason == 2));
                                                if (telemetryReporter.sentryEndpoint != null && z3) {
                                                    // A trace is read only for ANR. For every other
                                                    // reason it stays empty and nothing is appended.
                                                    String readTrace = reason == 6 ? DiagnosticLogger.readTrace(applicationExitInfo) : "";
                                                    if (!readTrace.isEmpty()) {
                                                        sb2 = sb2 + " | " + readTrace;
                                                    }
                                                    LinkedHashMap linkedHashMap = new LinkedHashMap();
                                                    linkedHashMap.put("exit_reason", str);
                                                    linkedHashMap.put("foreground", z2 ? "1" : "0");
                                                    if (status != 0) {
                                                        linkedHashMap.put("exit_status", String.valueOf(status));
                                                    }
                                                    telemetryStore.enqueue(DiagnosticReports.build(telemetryReporter.sentryEndpoint, telemetryReporter.createClientContext(), i2 >= 30 ? reason == 6 ? "AndroidANR" : reason == 5 ? "AndroidNativeCrash" : reason == 3 ? z2 ? "AndroidForegroundOOM" : "AndroidLowMemory" : reason == 9 ? "AndroidForegroundResourceKill" : reason == 2 ? "AndroidForegroundSignaledKill" : "AndroidProcessExit" : "AndroidProcessExit", sb2, "error", "exit_info", Collections.EMPTY_LIST, linkedHashMap, timestamp));
                                                }
                                            }
                                        }
                                    }
                                }
                                // The watermark is written once, after the whole list. An
                                // exception before this point leaves the stored value unchanged.
                                if (j2 > j) {
                                    sharedPreferences.edit().putLong("last_exit_ts", j2).apply();
                                }
                            }
                        }
                    } catch (Throwable unused2) {
                    }
                }
                // Flush runs on every path, including when exit info is unavailable or fails.
                telemetryReporter.flush();
                return;
            default:
                telemetryReporter.flush();
                return;
        }
    }
}
