/*
 * Relays string messages back through a WebMessagePort as a JSON object holding the channel name
 * and the data. A message is forwarded only while this forwarder's port id and port still match
 * the bridge owner's current generation and port, and only while the WebView's current URL passes
 * MainActivity.isBetaUri.
 */
package app.core;

import android.net.Uri;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebView;

import java.util.function.Consumer;

import land.deepseek.app.MainActivity;

import org.json.JSONObject;

public final class WebMessageForwarder implements Consumer {
    public final BridgeMessageCallback bridge;
    public final int portId;
    public final WebMessagePort port;
    public final WebView webView;
    public final String channel;

    public WebMessageForwarder(
            BridgeMessageCallback bridge,
            int portId,
            WebMessagePort port,
            WebView webView,
            String channel) {
        this.bridge = bridge;
        this.portId = portId;
        this.port = port;
        this.webView = webView;
        this.channel = channel;
    }

    @Override
    public void accept(Object value) {
        // The value is cast directly to String; any other type throws ClassCastException.
        String data = (String) value;
        BridgeMessageCallback bridge = this.bridge;
        // Only forward while this port is still the current one.
        if (bridge.owner.generation != portId || bridge.owner.port != port) {
            return;
        }
        // A null URL is replaced with an empty string before it is parsed and checked.
        String accepted = webView.getUrl() == null ? "" : webView.getUrl();
        if (!MainActivity.isBetaUri(Uri.parse(accepted))) {
            return;
        }
        try {
            JSONObject payload = new JSONObject()
                    .put("channel", channel)
                    .put("data", data);
            port.postMessage(new WebMessage(payload.toString()));
        } catch (Exception ignored) {
        }
    }
}
