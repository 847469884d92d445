package core;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.activity.DeferredTask;

/**
 * Chrome client of a popup window's WebView: the page's window.close() dismisses the popup's
 * dialog. The dismissal is posted (DeferredTask kind 9), so it does not destroy the WebView inside
 * its own callback, and it is skipped once the activity is finishing.
 */
public final class PopupChromeClient extends WebChromeClient {
    public final Activity activity;
    public final Dialog dialog;

    public PopupChromeClient(Activity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onCloseWindow(WebView window) {
        new Handler(Looper.getMainLooper()).post(new DeferredTask(this, dialog, 9));
    }
}
