package app.core;

import android.content.Context;
import android.webkit.CookieManager;

public final class TaskRunnable implements Runnable {

    public final int kind;

    public TaskRunnable(final int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        // kind selects the job; unknown values run the default branch.
        switch (kind) {
            case 0 -> {
                try {
                    // Any failure while persisting cookies is swallowed so it never reaches the
                    // running thread.
                    CookieManager.getInstance().flush();
                } catch (final Throwable ignored) {
                }
            }
            case 1 -> {
                LocalDnsProxy srv = null;
                try {
                    // If construction fails, srv stays null and ProxyServerTask receives null.
                    srv = new LocalDnsProxy(new DohResolver());
                } catch (final Exception ignored) { }
                WebViewProxy.mainHandler.post(new ProxyServerTask(srv, 1));
            }
            case 2 -> {
                // Does nothing: the proxy-override calls need a callback to run when done.
            }
            // Publishes the server even when construction failed, so a null server also clears
            // initPending.
            default -> {
                LocalDnsProxy srv = null;
                try {
                    srv = new LocalDnsProxy(new DohResolver());
                } catch (final Exception ignored) { }
                final Context c;
                // Publish the server and the flag under the lock, then post outside it.
                synchronized (WebViewProxy.lock) {
                    WebViewProxy.proxyServer = srv;
                    WebViewProxy.initPending = false;
                    c = WebViewProxy.appContext;
                }
                // The context comes from the same locked snapshot. The notifier is posted only
                // when a server exists.
                if (srv != null) WebViewProxy.mainHandler.post(new ProxyOverrideTask(c, 0));
            }
        }
    }

}
