package app.core;

import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Destroys a WebView whose renderer died and returns true, so the app process is not killed along
 * with it.
 */
public final class RenderGoneWebViewClient extends WebViewClient {
    @Override
    public final boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail renderProcessGoneDetail) {
        WebViewHelper.destroyWebView(webView);
        return true;
    }
}
