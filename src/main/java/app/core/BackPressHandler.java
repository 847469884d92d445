package app.core;

import android.net.Uri;
import android.webkit.WebView;

import land.deepseek.app.MainActivity;

/**
 * The main screen's back press. While the WebView shows a chat page, the page's back hook
 * window.__landHandleBack() may take it (it answers true); otherwise ReceiveValueCallback moves
 * the task to the background. Without a chat page the task moves back at once.
 */
public final class BackPressHandler extends BackCallback {
    public final MainActivity activity;

    public BackPressHandler(MainActivity activity) {
        super(true);
        this.activity = activity;
    }

    @Override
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
