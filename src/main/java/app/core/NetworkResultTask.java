package app.core;

/**
 * Posted by NetworkWatcher on a network change (kind 0: link properties changed, 1: a network
 * became available) with whether a system proxy is set; re-applies the WebView proxy state.
 */
public final class NetworkResultTask implements Runnable {
    public final int kind;
    public final boolean systemProxy;

    public NetworkResultTask(int kind, boolean systemProxy) {
        this.kind = kind;
        this.systemProxy = systemProxy;
    }

    @Override
    public final void run() {
        WebViewProxy.applyProxyOverride(systemProxy);
    }
}
