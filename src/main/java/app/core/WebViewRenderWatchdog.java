/*
 * Reacts to androidx renderer-responsiveness callbacks for one owner's WebView and ignores
 * callbacks for any other WebView. It also ignores a finishing or destroyed activity, except on
 * the main activity's responsive path. For the main activity, an unresponsive renderer is logged
 * once until a responsive callback cancels the pending check, and a delayed task may be posted.
 * For the login dialog, the user sees a slow-page status and the event is logged.
 */
package app.core;

import android.app.Activity;
import android.webkit.WebView;

import land.deepseek.app.MainActivity;
import androidx.webkit.WebViewFeature;
import androidx.webkit.WebViewRenderProcess;
import androidx.webkit.WebViewRenderProcessClient;

/**
 * Kind 0 watches MainActivity's WebView, and any other kind watches PhoneLoginDialog's.
 */
public final class WebViewRenderWatchdog extends WebViewRenderProcessClient {

    public final int kind;
    public final Object target;

    public WebViewRenderWatchdog(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onRenderProcessResponsive(WebView webView, WebViewRenderProcess renderProcess) {
        int watchKind = this.kind;
        Object owner = this.target;
        switch (watchKind) {
            case 0:
                MainActivity mainActivity = (MainActivity) owner;
                if (webView != mainActivity.webView) {
                    return;
                }
                // The flag is read before cancelPendingCheck, so recovery is logged only when an
                // unresponsive episode was recorded.
                boolean wasUnresponsive = mainActivity.pendingCheckActive;
                mainActivity.cancelPendingCheck();
                if (wasUnresponsive) {
                    DiagnosticLogger telemetryReporter = DiagnosticLogger.instance;
                    if (telemetryReporter != null) {
                        telemetryReporter.log("webview", "render_responsive", "info");
                        // Recovery is captured under the same event name as the stall, told apart
                        // by the recovered and RENDER_RESPONSIVE values.
                        telemetryReporter.captureEvent("webview.render_unresponsive", null, "main", "recovered", "RENDER_RESPONSIVE", null, null, null, "RenderResponsive", ((MainActivity) owner).nativeRootPath, null);
                    }
                }
                return;
            default:
                PhoneLoginDialog phoneLoginPage = (PhoneLoginDialog) owner;
                Activity activity = phoneLoginPage.activity;
                // Unlike the main case, the dialog checks the activity state here too, and it only
                // logs without changing the status text.
                if (webView == phoneLoginPage.webView && !activity.isFinishing() && !activity.isDestroyed()) {
                    phoneLoginPage.logEvent(null, "render", "responsive", "RENDER_RESPONSIVE", null);
                }
                return;
        }
    }

    @Override
    public final void onRenderProcessUnresponsive(WebView webView, WebViewRenderProcess renderProcess) {
        int watchKind = this.kind;
        Object owner = this.target;
        switch (watchKind) {
            case 0:
                MainActivity mainActivity = (MainActivity) owner;
                if (webView != mainActivity.webView || mainActivity.isDestroyed() || ((MainActivity) owner).isFinishing()) {
                    return;
                }
                // Repeated unresponsive callbacks are not logged again while the flag is set. The
                // state tag records whether the activity was resumed at that moment.
                if (!mainActivity.pendingCheckActive) {
                    mainActivity.pendingCheckActive = true;
                    DiagnosticLogger telemetryReporter = DiagnosticLogger.instance;
                    if (telemetryReporter != null) {
                        telemetryReporter.log("webview", "render_unresponsive fg=" + ((MainActivity) owner).resumed, "warning");
                        telemetryReporter.captureEvent("webview.render_unresponsive", null, "main", mainActivity.resumed ? "foreground" : "background", "RENDER_UNRESPONSIVE", null, null, null, "RenderUnresponsive", mainActivity.nativeRootPath, null);
                    }
                }
                // Schedule a delayed renderer termination while the activity is in the foreground.
                if (mainActivity.resumed && mainActivity.pendingCheck == null && renderProcess != null && WebViewHelper.isFeatureEnabled(WebViewFeature.WEB_VIEW_RENDERER_TERMINATE)) {
                    ApkCopyTask apkCopyTask = new ApkCopyTask(this, webView, renderProcess, 1);
                    // Storing the task in pendingCheck stops later callbacks from posting a second
                    // one while it waits its 12000 ms (12 seconds).
                    mainActivity.pendingCheck = apkCopyTask;
                    mainActivity.handler.postDelayed(apkCopyTask, 12000L);
                }
                return;
            default:
                PhoneLoginDialog phoneLoginPage = (PhoneLoginDialog) owner;
                Activity activity = phoneLoginPage.activity;
                if (webView != phoneLoginPage.webView || activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                // The dialog only informs the user and logs; nothing is scheduled for its
                // renderer.
                phoneLoginPage.setStatus("官网页面响应较慢，请稍候或点“重新加载”");
                phoneLoginPage.logEvent(null, "render", "unresponsive", "RENDER_UNRESPONSIVE", null);
                return;
        }
    }
}
