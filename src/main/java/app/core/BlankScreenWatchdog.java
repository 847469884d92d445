/*
 * Runs once after the main page was asked to load. If the activity is still alive and the page has
 * neither signalled ready nor failed, it picks a recovery level from four inputs: whether the
 * activity is resumed, the user's render mode, the WebView age and the retry count. It reports the
 * choice and the elapsed time to the diagnostic logger when one exists. It then defers the work to
 * resume, shows the error panel, or counts a retry and reloads the start URL through the proxy.
 */
package app.core;

import android.os.SystemClock;

import java.util.LinkedHashMap;
import java.util.Map;

import app.compat.RenderModes;
import land.deepseek.app.MainActivity;

/**
 * Holds the activity, the load start time and the page path. The start time is subtracted from
 * SystemClock.elapsedRealtime(), so it must come from that same clock.
 */
public final class BlankScreenWatchdog implements Runnable {
    public final MainActivity activity;
    public final long startTime;
    public final String pagePath;

    public BlankScreenWatchdog(MainActivity activity, long startTime, String pagePath) {
        this.activity = activity;
        this.startTime = startTime;
        this.pagePath = pagePath;
    }

    @Override
    public final void run() {
        final MainActivity act = activity;
        final long startMs = startTime;
        final String path = pagePath;
        // Returns early if the page already loaded or failed, or if an earlier run already set
        // resetAfterResume. Setting that flag below makes any further firing a no-op until other
        // code clears it.
        if (act.pageReady || act.connectionFailed || act.resetAfterResume || act.isDestroyed() || act.isFinishing()) {
            return;
        }
        act.resetAfterResume = true;
        // Chromium major versions below 80 count as an outdated system WebView.
        final boolean oldWebView = act.chromiumMajor > 0 && act.chromiumMajor < 80;
        final String mode = WebViewHelper.getUserRenderMode(act);
        final boolean softwareActive = act.softwareRender;
        final boolean resumed = act.resumed;
        final int rollbackCount = act.blankRetryCount;
        // Levels: 1 = defer until resume, 2 = retry, 3 = retry in compatible rendering, 4 = recovery panel.
        final RecoveryDecision decision;
        if (!resumed) {
            decision = new RecoveryDecision(1, false, false);
        } else {
            // A negative retry count is treated as zero.
            final int attempts = Math.max(0, rollbackCount);
            // Worked cases. With the hardware mode chosen, the first timeout (attempts 0) gives
            // level 3 with both fallback and software set, and the next gives the panel. A current
            // WebView without software rendering gets a plain retry, then a software retry, then
            // the panel.
            if ("hardware".equals(RenderModes.normalizeRenderMode(mode))) {
                if (attempts == 0) {
                    decision = new RecoveryDecision(3, true, true);
                } else {
                    decision = new RecoveryDecision(4, false, false);
                }
            } else if (!softwareActive && !oldWebView) {
                if (attempts == 0) {
                    decision = new RecoveryDecision(2, false, false);
                } else if (attempts == 1) {
                    decision = new RecoveryDecision(3, false, true);
                } else {
                    decision = new RecoveryDecision(4, false, false);
                }
            } else if (attempts == 0) {
                decision = new RecoveryDecision(2, false, false);
            } else {
                decision = new RecoveryDecision(4, false, false);
            }
        }
        final DiagnosticLogger diag = DiagnosticLogger.instance;
        if (diag != null) {
            // Clamped at zero in case the start time is later than now.
            final long duration = Math.max(0L, SystemClock.elapsedRealtime() - startMs);
            final String action;
            // Checked before the switch, so a hardware revert logs its own action instead of the
            // generic software-retry one.
            if (decision.fallback && decision.level == 3) {
                action = "blank_revert_hw_sw";
            } else {
                switch (decision.level) {
                    case 1:
                        action = "blank_defer_bg";
                        break;
                    case 2:
                        action = "blank_auto_retry";
                        break;
                    case 3:
                        action = "blank_auto_retry_sw";
                        break;
                    case 4:
                        action = "blank_recovery_panel";
                        break;
                    default:
                        // Only levels 1 to 4 are built above, so this branch is not reached.
                        throw new NullPointerException();
                }
            }
            // The count is logged before the increment below, so attempt=0 marks the first timeout
            // of this load.
            diag.log("webview",
                    "blank_timeout action=" + action + " attempt=" + act.blankRetryCount
                            + " sw=" + act.softwareRender,
                    "warning");
            final boolean bundled = act.bundledWebHit;
            final boolean resetRan = act.launchResetScheduled;
            final String pageReadyError = "Main page did not signal ready within " + duration + "ms"
                    + " (bundled=" + bundled + ", reset=" + resetRan + ")";
            diag.log("webview", pageReadyError, "error");
            diag.captureEvent("webview.blank_suspect", null, "watchdog", "timeout",
                    "BLANK_WATCHDOG", null, duration, null, "BlankScreenSuspect", path,
                    pageReadyError);
            final Map<String, String> details = new LinkedHashMap<>();
            details.put("bundled_web", bundled ? "1" : "0");
            details.put("reset_ran", resetRan ? "1" : "0");
            // A null pagePath fails here. An empty one is left out, and any other path is
            // normalized before it is sent.
            if (!path.isEmpty()) details.put("page_path", LogSanitizer.normalizePath(path));
            diag.sendEvent("WebViewBlankScreen", pageReadyError, "blank_screen", details);
        }
        final int level = decision.level;
        if (level == 1) {
            // In the background at timeout: retry once the activity resumes.
            act.resetOnResume = true;
            return;
        }
        // Level 4: clear the retry flag, let the splash hide and show the error panel. The title
        // and text depend on whether the WebView is old.
        if (level != 2 && level != 3) {
            act.blankRetry = false;
            act.splashHidePending = true;
            act.showError(oldWebView ? "系统 WebView 版本过低" : "页面加载超时",
                    oldWebView
                            ? "当前系统 WebView 内核过旧导致页面未能启动，请更新系统 WebView，或直接在系统浏览器打开。"
                            : "页面长时间未响应，请点重新连接；若反复白屏，可更新系统 WebView 或在系统浏览器打开。",
                    true, true, false);
            return;
        }
        // Counted before the reload, so the next timeout sees one more attempt and moves to the
        // next level.
        act.blankRetryCount++;
        if (decision.fallback) {
            // Hardware rendering timed out: fall back to the automatic render mode.
            WebViewHelper.setUserRenderMode(act, "auto");
            if (diag != null) diag.setMode("auto");
        }
        // Carries whether the reload should use software rendering. Level 2 sets it false and
        // level 3 sets it true.
        act.blankRetry = decision.software;
        if (decision.fallback) {
            act.showToast("硬件加速加载超时，已自动切回兼容渲染并重试");
        } else if (decision.level == 3) {
            act.showToast("页面加载超时，正在切换兼容渲染重试…");
        } else {
            act.showToast("页面加载超时，正在自动重试…");
        }
        // The proxy state is reset first, then the start URL is resolved and queued to load once
        // the proxy reports ready.
        WebViewProxy.resetProxyState();
        final String startUrl = act.resolveStartUrl();
        WebViewProxy.runWhenReady(act, new UrlLoadTask(act, startUrl, 1));
    }
}
