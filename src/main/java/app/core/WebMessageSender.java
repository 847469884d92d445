/*
 * Runs as the callback of a WebView operation and, if still current, opens a fresh message channel
 * to the page, keeping one port in the shared ChannelBridge and sending the other along with
 * message.
 */
package app.core;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebView;

import land.deepseek.app.MainActivity;

public final class WebMessageSender implements ValueCallback<String> {
    public final ChannelBridge holder;
    public final int generation;
    public final WebView webView;
    public final String message;

    public WebMessageSender(ChannelBridge holder, int generation, WebView webView, String message) {
        this.holder = holder;
        this.generation = generation;
        this.webView = webView;
        this.message = message;
    }

    @Override
    public final void onReceiveValue(String result) {
        // A callback from an older generation returns without touching holder, so a superseded
        // channel setup can't replace the current port.
        if (generation != holder.generation) return;
        holder.ready = false;
        String currentUrl = webView.getUrl();
        // A null URL is parsed as an empty string; holder stays not ready whenever this check
        // returns early.
        if (!MainActivity.isBetaUri(Uri.parse(currentUrl == null ? "" : currentUrl))) return;
        if (holder.port != null) {
            try { holder.port.close(); } catch (Exception ignored) {}
            holder.port = null;
        }
        WebMessagePort[] ports = webView.createWebMessageChannel();
        holder.port = ports[0];
        ports[0].setWebMessageCallback(new BridgeMessageCallback(holder, generation, ports[0], webView));
        try {
            webView.postWebMessage(new WebMessage(message, new WebMessagePort[]{ports[1]}), Uri.parse("https://web.nimbus.example"));
        } catch (Exception ignored) {
            // On failure holder.port is cleared only if it still points at this channel's port,
            // and both ends are closed.
            if (holder.port == ports[0]) {
                holder.port = null;
            }
            try { ports[0].close(); } catch (Exception ignored2) {}
            try { ports[1].close(); } catch (Exception ignored2) {}
        }
    }
}
