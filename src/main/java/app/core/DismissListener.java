/*
 * Cleans up after a dialog hosting a WebView closes: it clears the activity's dialog reference and
 * destroys the WebView once.
 */
package app.core;

import android.app.Dialog;
import android.content.DialogInterface;
import android.webkit.WebView;

import land.deepseek.app.MainActivity;

public final class DismissListener implements DialogInterface.OnDismissListener {
  public final MainActivity activity;
  public final Dialog dialog;
  public final boolean[] doneFlags;
  public final WebView webView;

  public DismissListener(Dialog dialog, WebView webView, MainActivity mainActivity, boolean[] doneFlags) {
    this.activity = mainActivity;
    this.dialog = dialog;
    this.doneFlags = doneFlags;
    this.webView = webView;
  }

  @Override
  public final void onDismiss(DialogInterface dialogInterface) {
    MainActivity mainActivity = this.activity;
    // The reference is cleared only if the activity still points at this dialog, so a newer dialog
    // isn't forgotten.
    if (mainActivity.dialog == this.dialog) {
      mainActivity.dialog = null;
    }
    boolean[] flags = this.doneFlags;
    // doneFlags is a shared one-element array; whichever path sets it first destroys the WebView,
    // and later calls skip.
    if (flags[0]) {
      return;
    }
    flags[0] = true;
    WebViewHelper.destroyWebView(this.webView);
  }
}
