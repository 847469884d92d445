/*
 * Runs one of four activity tasks picked by the action code given at construction, so a single
 * Runnable type can be posted for screenshot logging, update checks, service-state sync and an
 * 'online' event for the page.
 */
package app.core;

import android.net.Uri;
import android.os.SystemClock;

import land.deepseek.app.BackgroundTaskService;
import land.deepseek.app.MainActivity;

/**
 * Action 0 logs a screenshot event, 1 starts an update check, 2 clears the pending service start
 * and syncs task state, and any other value sends an 'online' event to the page.
 */
public final class MainActivityTaskRunner implements Runnable {
    public final int action;
    public final MainActivity activity;

    public MainActivityTaskRunner(MainActivity mainActivity, int action) {
        this.action = action;
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        int action = this.action;
        MainActivity mainActivity = this.activity;
        switch (action) {
            case 0:
                DiagnosticLogger telemetryReporter = DiagnosticLogger.instance;
                if (telemetryReporter != null) {
                    String rootPath = mainActivity.nativeRootPath;
                    boolean dark = mainActivity.darkTheme;
                    String vp = mainActivity.viewportString();
                    long elapsedRealtime = SystemClock.elapsedRealtime();
                    // Gated by tryAcquire with a 2000 ms window on elapsedRealtime, a clock that
                    // wall-clock changes do not affect.
                    if (DiagnosticLogger.tryAcquire(telemetryReporter.lastScreenshotTime, elapsedRealtime, 2000L)) {
                        String lastProblem = "";
                        // recentEvents is an ArrayDeque and is not thread-safe, so it is read only
                        // under eventsLock.
                        synchronized (telemetryReporter.eventsLock) {
                            // Keep the most recent error or warning
                            Breadcrumb latest = null;
                            // Scans in deque order and overwrites latest on each match, so the
                            // last matching entry wins.
                            for (Breadcrumb event : telemetryReporter.recentEvents) {
                                if ("error".equals(event.level) || "warning".equals(event.level)) {
                                    latest = event;
                                }
                            }
                            if (latest != null) {
                                // Built as "category:message" and passed through sanitizeMessage
                                // with 80 as its limit argument.
                                lastProblem = LogSanitizer.sanitizeMessage(80, latest.category + ":" + latest.message);
                            }
                        }
                        String viewportPart = vp != null && !vp.isEmpty() ? " vp=".concat(vp) : "";
                        // For a dark theme, viewport string V and no recent problem this gives
                        // "theme=dark vp=V"; empty parts add no text.
                        String details = "theme=" + (dark ? "dark" : "light") + viewportPart + (!lastProblem.isEmpty() ? " last=".concat(lastProblem) : "");
                        telemetryReporter.log("ui", "screenshot path=" + LogSanitizer.normalizePath(rootPath), "info");
                        // The event takes the raw root path, while the log line above uses the
                        // normalized path; a null result from buildEventJson is not queued.
                        String eventJson = DiagnosticLogger.buildEventJson("ui.screenshot", System.currentTimeMillis(), null, "android_callback", "captured", "SCREENSHOT", null, null, null, null, rootPath, details, dark ? "dark" : "light", vp);
                        if (eventJson != null) {
                            telemetryReporter.executor.execute(new DiagnosticsFlushTask(telemetryReporter, eventJson, 0));
                        }
                    }
                }
                return;
            case 1:
                mainActivity.updateManager.checkForUpdate(true);
                return;
            case 2:
                // Clearing the reference marks the pending service start as done.
                mainActivity.pendingServiceStart = null;
                // Task state goes to the service only while a task is active.
                if (mainActivity.taskStateValue.hasActiveTask()) {
                    BackgroundTaskService.syncTaskState(mainActivity, mainActivity.taskStateValue);
                }
                return;
            default:
                // No script is run against a missing, paused or closing WebView.
                if (mainActivity.webView == null || mainActivity.webViewPaused || mainActivity.isDestroyed() || mainActivity.isFinishing()) {
                    return;
                }
                String url = mainActivity.webView.getUrl();
                // Only URLs accepted by isBetaUri get the event; a null URL also stops here.
                if (url == null || !MainActivity.isBetaUri(Uri.parse(url))) {
                    return;
                }
                // The try/catch in the script keeps a page-side failure from surfacing, and no
                // result is read back.
                mainActivity.webView.evaluateJavascript("(function(){try{window.dispatchEvent(new Event('online'));}catch(e){}})()", null);
                return;
        }
    }
}
