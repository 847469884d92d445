/*
 * Builds the small JSON messages sent to the page, parses navigation targets from requests, and
 * doubles as a back-press registration record. buildBridgeMessage and parseTarget both gate
 * session ids through isSafeSessionId, so an id is inserted into JSON unescaped, and only free
 * text goes through jsonString. dispose undoes a registration and fires its back callback.
 */
package app.core;

import java.util.Locale;
import java.util.Objects;

import androidx.activity.OnBackPressedDispatcher;

/**
 * Holds two untyped fields with two uses. As a parsed target, entry is the target kind and owner
 * is the session id. As a registration, entry is a BackPressHandler and owner is its
 * OnBackPressedDispatcher.
 */
public final class PendingRequest {
    public final Object entry;
    public final Object owner;

    // Kind 1 replaces a missing entry with an empty string; other kinds keep it as given.
    public PendingRequest(int kind, String entry, String owner) {
        switch (kind) {
            case 1:
                this.entry = entry == null ? "" : entry;
                this.owner = owner == null ? "" : owner;
                return;
            default:
                this.entry = entry;
                this.owner = owner == null ? "" : owner;
                return;
        }
    }

    /**
     * Unknown types return null. stop-chat falls back to a message without sessionId when the id
     * fails the check, while retry-chat and read-aloud return null instead.
     */
    public static String buildBridgeMessage(String type, String sessionId, String text) {
        if ("stop-chat".equals(type)) {
            return isSafeSessionId(sessionId)
                    ? "{\"type\":\"stop-chat\",\"sessionId\":\"" + sessionId + "\"}"
                    : "{\"type\":\"stop-chat\"}";
        } else if ("pause-import".equals(type)) {
            return "{\"type\":\"pause-import\"}";
        } else if ("stop-tts".equals(type)) {
            return "{\"type\":\"stop-tts\"}";
        } else if ("pause-tts".equals(type)) {
            return "{\"type\":\"pause-tts\"}";
        } else if ("resume-tts".equals(type)) {
            return "{\"type\":\"resume-tts\"}";
        } else if ("retry-chat".equals(type)) {
            return isSafeSessionId(sessionId)
                    ? "{\"type\":\"retry-chat\",\"sessionId\":\"" + sessionId + "\"}"
                    : null;
        } else if ("read-aloud".equals(type)) {
            return isSafeSessionId(sessionId)
                    ? "{\"type\":\"read-aloud\",\"sessionId\":\"" + sessionId + "\"}"
                    : null;
        }
        // inline-reply needs a safe id and text that is not blank after trimming; for example, "
        // hi  " is sent as "hi".
        if (!"inline-reply".equals(type) || !isSafeSessionId(sessionId) || text == null) return null;
        String body = text.trim();
        if (body.isEmpty()) return null;
        // The cut happens before escaping, so the escaped text can be longer; for example, 2000
        // quote characters become 4000.
        if (body.length() > 2000) body = body.substring(0, 2000);
        return "{\"type\":\"inline-reply\",\"sessionId\":\"" + sessionId + "\",\"text\":\"" + jsonString(body) + "\"}";
    }

    // Escapes text for a JSON string literal; angle brackets and line separators are escaped as well.
    private static String jsonString(String value) {
        // Null and empty input both yield an empty string.
        if (value == null || value.isEmpty()) return "";
        StringBuilder escaped = new StringBuilder(value.length() + 16);
        for (int index = 0; index < value.length(); index++) {
            char next = value.charAt(index);
            switch (next) {
                case '\t' -> escaped.append("\\t");
                case '\n' -> escaped.append("\\n");
                case '\r' -> escaped.append("\\r");
                case '"' -> escaped.append("\\\"");
                case '<' -> escaped.append("\\u003c");
                case '>' -> escaped.append("\\u003e");
                case '\\' -> escaped.append("\\\\");
                case '\u2028' -> escaped.append("\\u2028");
                case '\u2029' -> escaped.append("\\u2029");
                default -> {
                    if (next < ' ') {
                        escaped.append(String.format(Locale.US, "\\u%04x", Integer.valueOf(next)));
                    } else {
                        escaped.append(next);
                    }
                }
            }
        }
        return escaped.toString();
    }

    public static boolean isSafeSessionId(String value) {
        // Accepts 1 to 160 ASCII letters, digits, '-' or '_'; for example, "abc_12" passes, while
        // "a.b" and null fail.
        if (value == null || value.isEmpty() || value.length() > 160) return false;
        for (int index = 0; index < value.length(); index++) {
            char next = value.charAt(index);
            if (!((next >= 'a' && next <= 'z') || (next >= 'A' && next <= 'Z') || (next >= '0' && next <= '9') || next == '-' || next == '_')) return false;
        }
        return true;
    }

    public static PendingRequest parseTarget(String type, String sessionId) {
        if (type == null) return null;
        // Both the id and the type are trimmed before checking, so " x1 " is accepted as "x1".
        String safeId = sessionId == null ? "" : sessionId.trim();
        return switch (type.trim()) {
            case "session" -> isSafeSessionId(safeId) ? new PendingRequest(0, "session", safeId) : null;
            // tickets takes an optional id: an empty id gives an untargeted tickets entry, and a
            // non-empty id must pass the check or the whole target is null.
            case "tickets" -> safeId.isEmpty() ? new PendingRequest(0, "tickets", "") : (isSafeSessionId(safeId) ? new PendingRequest(0, "tickets", safeId) : null);
            // recharge, import and update-install ignore sessionId and store an empty owner.
            case "recharge" -> new PendingRequest(0, "recharge", "");
            case "import" -> new PendingRequest(0, "import", "");
            case "update-install" -> new PendingRequest(0, "update-install", "");
            default -> null;
        };
    }

    /**
     * Only valid for instances from the (OnBackPressedDispatcher, BackPressHandler) constructor;
     * string entries fail the casts. Unregisters from callbacks and clears inProgressCallback if it
     * pointed here, detaches from the callback, then fires backCallback once and clears it.
     */
    public void dispose() {
        BackPressHandler handler = (BackPressHandler) entry;
        OnBackPressedDispatcher dispatcher = (OnBackPressedDispatcher) owner;
        dispatcher.callbacks.remove(handler);
        if (Objects.equals(dispatcher.inProgressCallback, handler)) {
            dispatcher.inProgressCallback = null;
        }
        handler.listeners.remove(this);
        Runnable callback = handler.backCallback;
        if (callback != null) {
            callback.run();
        }
        handler.backCallback = null;
    }

    /**
     * The dispatcher goes into owner and the handler into entry, the reverse of the parameter
     * order.
     */
    public PendingRequest(OnBackPressedDispatcher owner, BackPressHandler entry) {
        this.owner = owner;
        this.entry = entry;
    }
}
