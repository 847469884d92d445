package app.core;

import android.content.Context;

/**
 * Posted to the main thread once a lazily restarted LocalDnsProxy is published (kind 0): sets the
 * WebView proxy override for it, or clears it when a system proxy is now configured.
 */
public final class ProxyOverrideTask implements Runnable {
    public final Context context;
    public final int kind;

    public ProxyOverrideTask(Context context, int kind) {
        this.context = context;
        this.kind = kind;
    }

    @Override
    public final void run() {
        WebViewProxy.applyProxyOverride(WebViewProxy.isSystemProxySet(context, null));
    }
}
