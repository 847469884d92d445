/*
 * Handles clicks for several buttons, choosing the behaviour by the action code given at
 * construction and casting the payload to match. Code 0 retries loading after a connection error,
 * 1 sends the user to an app store to update the system WebView, 2 opens a fixed https page in an
 * external browser, and any other code dismisses the payload as a dialog. Codes 0 to 2 expect the
 * payload to be the main activity, and each first asks shouldProceedNow and does nothing when it
 * returns false.
 */
package app.core;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import land.deepseek.app.MainActivity;

public final class ActionClickListener implements View.OnClickListener {
  /**
   * Selects the branch in onClick and so also fixes the payload's required type; a mismatched pair
   * fails with a ClassCastException on click.
   */
  public final int action;
  public final Object payload;

  public ActionClickListener(int action, Object payload) {
    this.action = action;
    this.payload = payload;
  }

  @Override
  public final void onClick(View view) {
    switch (this.action) {
      case 0:
        MainActivity mainActivity = (MainActivity) this.payload;
        // errorDismissed blocks a second retry. The retry clears the error and blank-retry state and
        // the rate counters, then reloads the start URL through the proxy.
        if (mainActivity.errorDismissed || !mainActivity.shouldProceedNow()) {
          return;
        }
        mainActivity.errorDismissed = true;
        mainActivity.connectionFailed = false;
        mainActivity.splashHidePending = false;
        mainActivity.blankRetryCount = 0;
        mainActivity.blankRetry = false;
        mainActivity.resetOnResume = false;
        RateWindow rateWindow = mainActivity.renderGoneWindow;
        rateWindow.crashCount = 0;
        rateWindow.killCount = 0;
        // The splash is hidden and the proxy reset before the start URL is queued through
        // runWhenReady, rather than loaded directly.
        mainActivity.splashLayout.setVisibility(View.GONE);
        WebViewProxy.resetProxyState();
        WebViewProxy.runWhenReady(mainActivity, new UrlLoadTask(mainActivity, mainActivity.resolveStartUrl(), 0));
        break;
      case 1:
        MainActivity updateActivity = (MainActivity) this.payload;
        if (updateActivity.shouldProceedNow() && !updateActivity.isFinishing() && !updateActivity.isDestroyed()) {
          // The provider's package name decides which store links are tried in turn; an empty name
          // or the stock platform package goes straight to a plain WebView search.
          String packageName = (String) WebViewHelper.getWebViewPackageInfo(updateActivity).entry;
          boolean opened;
          // Try the store that matches the installed WebView provider, then fall back to a store search.
          if ("com.huawei.webview".equals(packageName)) {
            opened = WebViewHelper.openInBrowser(updateActivity, "appmarket://details?id=" + Uri.encode(packageName), null)
                || WebViewHelper.openInBrowser(updateActivity, "market://details?id=" + Uri.encode(packageName), null)
                || WebViewHelper.openInBrowser(updateActivity, "market://search?q=WebView", null);
          } else if ("com.google.android.webview".equals(packageName) || "com.android.chrome".equals(packageName)) {
            // For these two packages the details link is pinned to one store app package, and a
            // WebView search follows if it can't open.
            opened = WebViewHelper.openInBrowser(updateActivity, "market://details?id=" + Uri.encode(packageName), "com.android.vending")
                || WebViewHelper.openInBrowser(updateActivity, "market://search?q=WebView", null);
          } else if (!packageName.isEmpty() && !"com.android.webview".equals(packageName)) {
            opened = WebViewHelper.openInBrowser(updateActivity, "market://details?id=" + Uri.encode(packageName), null)
                || WebViewHelper.openInBrowser(updateActivity, "market://search?q=WebView", null);
          } else {
            opened = WebViewHelper.openInBrowser(updateActivity, "market://search?q=WebView", null);
          }
          if (!opened) {
            // Shown only when every store attempt failed.
            Toast.makeText(updateActivity, "\u8bf7\u5728\u7cfb\u7edf\u5e94\u7528\u5546\u5e97\u641c\u7d22\u5e76\u66f4\u65b0 WebView", Toast.LENGTH_LONG).show();
          }
        }
        break;
      case 2:
        MainActivity betaActivity = (MainActivity) this.payload;
        if (betaActivity.shouldProceedNow()) {
          String url = "https://web.nimbus.example".concat("/beta/index.html");
          // Skipped while the activity is finishing or destroyed, and only an https URI is handed
          // to the browser intent.
          if (!betaActivity.isFinishing() && !betaActivity.isDestroyed() && url != null) {
            Uri uri = Uri.parse(url);
            if ("https".equals(uri.getScheme())) {
              Intent intent = new Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE);
              try {
                // A missing browser surfaces as a RuntimeException from startActivity and becomes
                // a long toast instead of a crash.
                betaActivity.startActivity(intent);
              } catch (RuntimeException e) {
                Toast.makeText(betaActivity, "\u672a\u627e\u5230\u53ef\u7528\u7684\u7cfb\u7edf\u6d4f\u89c8\u5668", Toast.LENGTH_LONG).show();
              }
            }
          }
        }
        break;
      default:
        // Any code other than 0, 1 or 2 lands here, so the payload must then be a Dialog.
        MainActivity.dismissDialog((Dialog) this.payload);
        break;
    }
  }
}
