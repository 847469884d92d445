/*
 * Handles the page's JSON reply to a native session request: it pulls out the user token and
 * cookie header, checks them, stores them on the ChatBridge and queues an ApiRequestTask for
 * /api/v0/users/current. A reply whose request id no longer matches the bridge generation is
 * ignored. A missing session, a missing or invalid field or any other exception clears the
 * credentials, marks the bridge not busy and sends a login prompt through sendChunked.
 */
package app.core;

import java.util.function.Consumer;

import org.json.JSONObject;
import org.json.JSONTokener;

public final class NativeSessionCallback implements Consumer {
    public final ChatBridge bridge;
    public final int requestId;
    public final String callbackId;
    public final Consumer callback;

    public NativeSessionCallback(int requestId, String callbackId, Consumer callback, ChatBridge chatBridge) {
        this.bridge = chatBridge;
        this.requestId = requestId;
        this.callbackId = callbackId;
        this.callback = callback;
    }

    @Override
    public final void accept(Object result) {
        ChatBridge bridge = this.bridge;
        int requestId = this.requestId;
        String callbackId = this.callbackId;
        Consumer callback = this.callback;
        String json = (String) result;
        // Ignore results from superseded requests
        if (requestId == bridge.generation) {
            // Cleared before parsing, so a failed reply also ends the pending open.
            bridge.pendingOpen = false;
            try {
                JSONObject session = new JSONObject(json).optJSONObject("nativeSession");
                if (session == null) {
                    throw new Exception("请完成官网登录后重试。");
                }
                String token = session.getString("userToken");
                // The token may itself be JSON-encoded, either as a string or as {"value": ...}
                try {
                    // E.g. a token "\"abc\"" decodes to abc and "{\"value\":\"abc\"}" to abc; a
                    // token that decodes to another type or fails to parse stays as received.
                    Object value = new JSONTokener(token).nextValue();
                    if (value instanceof String) {
                        token = (String) value;
                    } else if (value instanceof JSONObject) {
                        token = ((JSONObject) value).optString("value");
                    }
                } catch (Exception ignored) {
                }
                // The token must be 1 to 8192 characters with no whitespace or control characters;
                // getString above also throws when the field is missing.
                if (token.isEmpty() || token.length() > 8192 || !token.matches("[^\\s\\p{Cntrl}]+")) {
                    throw new Exception();
                }
                bridge.userToken = token;
                // The cookie header may be empty but at most 16384 characters with no control
                // characters; it is assigned before the check, so the catch must null it again.
                if ((bridge.cookieHeader = session.getString("cookieHeader")).length() > 16384 || !bridge.cookieHeader.matches("[^\\p{Cntrl}]*")) {
                    throw new Exception();
                }
                String userToken = bridge.userToken;
                String cookieHeader = bridge.cookieHeader;
                bridge.worker.execute(new ApiRequestTask(bridge, requestId, true, null, "/api/v0/users/current", userToken, cookieHeader, false, callback, callbackId));
            } catch (Exception e) {
                bridge.busy = false;
                bridge.userToken = null;
                bridge.cookieHeader = null;
                ChatBridge.sendChunked(callback, callbackId, null, "请完成官网登录后重试。");
            }
        }
    }
}
