/*
 * Polls the phone login WebView every 700 ms through the dialog's main handler and injects a probe
 * script once, when the page is on the official site; polling stops when the dialog's WebView is
 * cleared.
 */
package app.core;

import android.webkit.WebView;

public final class WebProbeTask implements Runnable {
    public final PhoneLoginDialog dialog;

    public WebProbeTask(PhoneLoginDialog phoneLoginDialog) {
        this.dialog = phoneLoginDialog;
    }

    @Override
    public final void run() {
        WebView webView = this.dialog.webView;
        if (webView == null) {
            return;
        }
        if (!this.dialog.probeScheduled && this.dialog.isDeepseekUrl(webView.getUrl())) {
            this.dialog.probeScheduled = true;
            WebView probeView = this.dialog.webView;
            // The script returns null unless the origin equals officialOrigin and
            // window.__phoneProbe exists; otherwise it polls and passes the JSON snapshot to
            // ScriptResultCallback.
            probeView.evaluateJavascript("(function(){if(location.origin!=='" + this.dialog.officialOrigin() + "'||!window.__phoneProbe)return null;window.__phoneProbe.poll();return JSON.stringify(window.__phoneProbe.snapshot());})()", new ScriptResultCallback(this, probeView, 2));
        }
        this.dialog.mainHandler.postDelayed(this, 700L);
    }
}
