/*
 * Receives messages on a WebMessagePort and routes each to a ChannelBridge handler chosen by the
 * envelope's "channel" field. Messages are dropped when this callback is stale or the current page
 * fails MainActivity.isBetaUri. A normal message is a JSON object with string fields "channel" and
 * "data". The four reply-capable channels get a WebMessageForwarder built from this callback's
 * token, port, view and channel, while LandApp receives only the message text. Oversized messages
 * are never dispatched; instead the code tries to recover the channel and id so it can post an
 * error reply on the same port.
 */
package app.core;

import android.net.Uri;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebView;

import java.util.regex.Matcher;

import land.deepseek.app.MainActivity;

import org.json.JSONObject;

public final class BridgeMessageCallback extends WebMessagePort.WebMessageCallback {

    public final ChannelBridge owner;
    /**
     * Generation captured at creation and compared with owner.generation, so a callback left over
     * from an earlier bridge setup stops dispatching.
     */
    public final int token;
    public final WebMessagePort port;
    public final WebView view;

    public BridgeMessageCallback(ChannelBridge owner, int token, WebMessagePort port,
                                 WebView view) {
        this.owner = owner;
        this.token = token;
        this.port = port;
        this.view = view;
    }

    @Override
    public final void onMessage(WebMessagePort p, WebMessage message) {
        ChannelBridge bridge = owner;
        // All three checks must pass: matching generation, this port still being the bridge's
        // port, and the current URL passing isBetaUri (a null URL is tested as an empty string).
        // Any failure drops the message with no reply.
        if (token != bridge.generation || port != bridge.port
                || !MainActivity.isBetaUri(Uri.parse(view.getUrl() != null
                ? view.getUrl() : ""))) {
            return;
        }
        String data = message.getData();
        if (data == null) { return; }
        // Messages over 262144 characters never reach a handler. Up to 524288 characters the
        // envelope is parsed fully to find the channel and id; beyond that only the regex scan
        // below is tried.
        if (data.length() > 262144) {
            // 超长消息不转发，尽量取出频道与 id 以回复错误。
            String ch1 = null;
            Object id1 = null;
            if (data.length() <= 524288) {
                try {
                    JSONObject env = new JSONObject(data);
                    ch1 = env.optString("channel", null);
                    String msg = env.optString("data", null);
                    if (msg != null && !msg.isEmpty()) {
                        Object id = new JSONObject(msg).opt("id");
                        // Only a number or string id is kept, since that is what the error reply
                        // echoes; any other type leaves id1 null so the regex fallback can still
                        // look for one.
                        if (id instanceof Number || id instanceof String) {
                            id1 = id;
                        }
                    }
                } catch (Exception ignored) { }
            }
            Object id = id1;
            String ch = ch1;
            if (ch == null || id == null) {
                // The fallback scans only the first 256 characters and the last 256. The tail
                // starts at max(256, length - 256) so it never overlaps the head; for a
                // 300000-character message the tail begins at 299744.
                String head = data.substring(0, Math.min(data.length(), 256));
                String tail = data.length() > 256
                        ? data.substring(Math.max(256, data.length() - 256)) : "";
                if (ch == null) {
                    Matcher m = ChannelBridge.CHANNEL_PATTERN.matcher(head);
                    // The head is tried first, and m is replaced by a tail matcher only when the
                    // head has no match, so m.group reads whichever one matched.
                    if (m.find() || (!tail.isEmpty()
                            && (m = ChannelBridge.CHANNEL_PATTERN.matcher(tail)).find())) {
                        ch = m.group(1);
                    }
                }
                if (id == null) {
                    Matcher m = ChannelBridge.ID_PATTERN.matcher(head);
                    if (m.find() || (!tail.isEmpty()
                            && (m = ChannelBridge.ID_PATTERN.matcher(tail)).find())) {
                        // Group 1 is an unquoted number and group 2 a quoted string. A number too
                        // large for a long fails to parse and leaves id null, so no error reply is
                        // sent.
                        String numeric = m.group(1);
                        String quoted = m.group(2);
                        if (numeric != null) {
                            try {
                                id = Long.parseLong(numeric);
                            } catch (NumberFormatException ignored) { }
                        } else if (quoted != null) {
                            id = quoted;
                        }
                    }
                }
            }
            // Error replies go only to the four channels that take a forwarder; LandApp and
            // unknown channels get nothing. The reply mirrors the request envelope, with data
            // holding a JSON string of id and error.
            if (ch != null && id != null
                    && ("LandNative".equals(ch) || "LandNotify".equals(ch)
                    || "LandPhone".equals(ch) || "LandHistory".equals(ch))) {
                try {
                    String err = new JSONObject().put("id", id)
                            .put("error", "消息过长").toString();
                    port.postMessage(new WebMessage(
                            new JSONObject().put("channel", ch).put("data", err).toString()));
                } catch (Exception ignored) { }
            }
            return;
        }
        try {
            JSONObject env = new JSONObject(data);
            // getString throws when either field is missing, and the catch below then drops the
            // message silently.
            String ch = env.getString("channel");
            String msg = env.getString("data");
            WebMessageForwarder forwarder = new WebMessageForwarder(this, token, port, view, ch);
            if ("LandNative".equals(ch)) {
                bridge.nativeHandler.accept(msg, forwarder);
            } else if ("LandNotify".equals(ch)) {
                bridge.notifyHandler.accept(msg, forwarder);
            } else if ("LandPhone".equals(ch)) {
                bridge.phoneHandler.accept(msg, forwarder);
            } else if ("LandHistory".equals(ch)) {
                bridge.historyHandler.accept(msg, forwarder);
            } else if ("LandApp".equals(ch) && msg.length() <= 256) {
                bridge.appHandler.accept(msg);
            }
        } catch (Exception ignored) { }
    }
}
