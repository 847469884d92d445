/*
 * Holds the per-channel message handlers and the WebMessagePort state for the page bridge.
 * closePort bumps generation, clears ready and then closes and drops the current port.
 */
package app.core;

import android.webkit.WebMessagePort;

import java.util.function.BiConsumer;
import java.util.regex.Pattern;

public final class ChannelBridge {
    public static final Pattern CHANNEL_PATTERN = Pattern.compile("\"channel\"\\s*:\\s*\"(LandNative|LandNotify|LandPhone|LandHistory)\"");
    /**
     * Matches an id whose quotes are backslash-escaped, as in JSON nested inside a string; its
     * groups match those of the oversize-message id pattern: number or short quoted text.
     */
    public static final Pattern ID_PATTERN = Pattern.compile("\\\\\"id\\\\\"\\s*:\\s*(?:(-?\\d+)|\\\\\"([^\\\\\"]{1,80})\\\\\")");
    public final ActivityConsumer appHandler;
    public final BiConsumer nativeHandler;
    public final BiConsumer phoneHandler;
    public final BiConsumer historyHandler;
    public final BiConsumer notifyHandler;
    public boolean ready;
    public WebMessagePort port;
    public int generation;

    public ChannelBridge(BiConsumer nativeHandler, BiConsumer phoneHandler, BiConsumer historyHandler, final MainActivityTaskRunner taskRunner, ActivityConsumer appHandler, BiConsumer notifyHandler) {
        this.nativeHandler = nativeHandler;
        this.phoneHandler = phoneHandler;
        this.historyHandler = historyHandler;
        this.appHandler = appHandler;
        this.notifyHandler = notifyHandler;
    }

    public final void closePort() {
        // generation changes on every call, even when no port is open.
        ++this.generation;
        this.ready = false;
        WebMessagePort port = this.port;
        if (port != null) {
            try {
                // A close failure is ignored so that port is still set to null afterwards.
                port.close();
            } catch (Exception ignored) {
            }
            this.port = null;
        }
    }
}
