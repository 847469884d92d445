/*
 * Loads url into a MainActivity in one of three ways chosen by action; no branch loads once the
 * activity is finishing or destroyed.
 */
package app.core;

import android.net.Uri;

import land.deepseek.app.MainActivity;

public final class UrlLoadTask implements Runnable {
    public final int action;
    public final MainActivity activity;
    public final String url;
    public UrlLoadTask(MainActivity activity, String url, int action) { this.action = action; this.activity = activity; this.url = url; }
    @Override public final void run() {
        switch (action) {
            case 0: {
                MainActivity activity = this.activity;
                String url = this.url;
                // Cleared even when the activity is going away. The existing WebView is reused if
                // there is one, and url is remembered as lastUrl only when isBetaUri accepts it.
                activity.errorDismissed = false;
                if (activity.isDestroyed() || activity.isFinishing()) break;
                if (activity.webView == null) activity.loadPage(url);
                else {
                    if (MainActivity.isBetaUri(Uri.parse(url))) activity.lastUrl = url;
                    activity.webView.loadUrl(url);
                }
                break;
            }
            case 1: {
                MainActivity activity = this.activity;
                String url = this.url;
                // Skipped once the page is ready or a connection failure was recorded.
                if (activity.isDestroyed() || activity.isFinishing() || activity.pageReady || activity.connectionFailed) break;
                activity.loadPage(url);
                break;
            }
            default: {
                MainActivity activity = this.activity;
                String url = this.url;
                // The pending retry is cleared before the liveness check, so it is dropped even
                // when no load follows.
                activity.pendingRetry = null;
                if (!activity.isDestroyed() && !activity.isFinishing()) activity.loadPage(url);
            }
        }
    }
}
