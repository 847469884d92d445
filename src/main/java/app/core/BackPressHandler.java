package app.core;

import android.net.Uri;
import android.webkit.WebView;

import java.util.concurrent.CopyOnWriteArrayList;

import land.deepseek.app.MainActivity;

/**
 * The main screen's back-press callback, added to androidx.activity.OnBackPressedDispatcher
 * (always enabled). While the WebView shows a chat page, the page's back hook
 * window.__landHandleBack() may take the back press (it answers true); otherwise
 * ReceiveValueCallback moves the task to the background.
 * Without a chat page the task moves back at once.
 */
public final class BackPressHandler {
    public final MainActivity activity;
    /**
     * Copy-on-write, so listeners can be iterated while others are added or removed.
     */
    public final CopyOnWriteArrayList listeners = new CopyOnWriteArrayList<>();
    public androidx.activity.EnabledChangedCallback backCallback;

    public BackPressHandler(MainActivity activity) {
        this.activity = activity;
    }

    public void handleOnBackPressed() {
        WebView webView = activity.webView;
        String url = webView == null ? null : webView.getUrl();
        if (url != null && MainActivity.isBetaUri(Uri.parse(url))) {
            webView.evaluateJavascript("(function(){try{return typeof window.__landHandleBack==='function'&&window.__landHandleBack()===true;}catch(e){return false;}})()", new ReceiveValueCallback(activity));
        } else {
            activity.moveTaskToBack(true);
        }
    }
}
