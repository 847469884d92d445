package app.core;

import android.webkit.WebMessagePort;

import java.util.function.BiConsumer;
import java.util.regex.Pattern;

public final class ChannelBridge {
    /**
     * Matches "channel":"name" only for the four listed channel names.
     */
    public static final Pattern CHANNEL_PATTERN = Pattern.compile("\"channel\"\\s*:\\s*\"(LandNative|LandNotify|LandPhone|LandHistory)\"");
    /**
     * Matches an id inside escaped JSON, where quotes are preceded by a backslash. Group 1 is an
     * optionally negative integer; group 2 is a string of 1 to 80 chars with no backslash or
     * quote.
     */
    public static final Pattern ID_PATTERN = Pattern.compile("\\\\\"id\\\\\"\\s*:\\s*(?:(-?\\d+)|\\\\\"([^\\\\\"]{1,80})\\\\\")");
    public final ActivityConsumer messageHandler;
    public final BiConsumer loginHandler;
    public final BiConsumer sessionHandler;
    public final BiConsumer errorHandler;
    public final BiConsumer closeHandler;
    public boolean ready;
    public WebMessagePort port;
    public int generation;

    public ChannelBridge(BiConsumer loginHandler, BiConsumer sessionHandler, BiConsumer errorHandler, final MainActivityTaskRunner taskRunner, ActivityConsumer messageHandler, BiConsumer closeHandler) {
        this.loginHandler = loginHandler;
        this.sessionHandler = sessionHandler;
        this.errorHandler = errorHandler;
        this.messageHandler = messageHandler;
        this.closeHandler = closeHandler;
    }

    /**
     * Bumps generation and clears ready even when no port is open. Close errors are ignored, and
     * the port reference is cleared either way.
     */
    public final void closePort() {
        ++this.generation;
        this.ready = false;
        WebMessagePort port = this.port;
        if (port != null) {
            try {
                port.close();
            } catch (Exception ignored) {
            }
            this.port = null;
        }
    }
}
