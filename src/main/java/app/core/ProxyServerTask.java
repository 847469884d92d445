package app.core;

import android.os.SystemClock;

import androidx.webkit.ProxyController;
import androidx.webkit.WebViewFeature;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Kind 0 is LocalDnsProxy's accept loop (runs on its own thread until the server socket closes).
 * Kind 1 runs on the main thread after init built the proxy (or failed to): it publishes the
 * server, sets the WebView proxy override where the WebView supports it, and releases the tasks
 * waiting in runWhenReady, at once, on the override's callback or on a timeout.
 */
public final class ProxyServerTask implements Runnable {
    /** How long kind 1 waits for the override's callback before the waiting tasks run anyway. */
    public static final long OVERRIDE_TIMEOUT_MS = 3000L;

    public final LocalDnsProxy proxy;
    public final int kind;

    public ProxyServerTask(LocalDnsProxy proxy, int kind) {
        this.proxy = proxy;
        this.kind = kind;
    }

    @Override
    public final void run() {
        LocalDnsProxy srv = proxy;
        if (kind == 0) {
            while (srv.isOpen()) {
                Socket client;
                try {
                    client = srv.serverSocket.accept();
                } catch (SocketException closed) {
                    // close() closed the server socket.
                    return;
                } catch (IOException ignored) {
                    continue;
                }
                try {
                    srv.executor.execute(new androidx.activity.DeferredTask(srv, client, 5));
                } catch (RejectedExecutionException busy) {
                    LocalDnsProxy.closeQuietly(client);
                }
            }
            return;
        }
        boolean systemProxy;
        synchronized (WebViewProxy.lock) {
            WebViewProxy.proxyServer = srv;
            WebViewProxy.initPending = false;
            systemProxy = WebViewProxy.systemProxyInUse;
        }
        long elapsed = Math.max(0L, SystemClock.elapsedRealtime() - WebViewProxy.initStartTime);
        if (srv == null || systemProxy || !WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
            WebViewProxy.logProxyEvent(srv == null ? "local_proxy_failed" : systemProxy ? "system_proxy_bypass" : "unsupported",
                    srv == null ? "START_FAILED" : systemProxy ? "SYSTEM_PROXY" : "NO_PROXY_OVERRIDE", elapsed);
            WebViewProxy.flushPendingTasks();
            return;
        }
        boolean reverse = WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE_REVERSE_BYPASS);
        AtomicBoolean token = new AtomicBoolean(false);
        // Whichever of the timeout and the override's callback comes first flushes; the other
        // finds the token taken.
        androidx.activity.DeferredAction timeout = new androidx.activity.DeferredAction(1, token);
        WebViewProxy.mainHandler.postDelayed(timeout, OVERRIDE_TIMEOUT_MS);
        try {
            ProxyController.getInstance().setProxyOverride(
                    WebViewProxy.buildProxyConfig(srv.serverSocket.getLocalPort()),
                    WebViewProxy.mainHandler::post, new UpdateCheckTask(timeout, token, reverse, 1));
            synchronized (WebViewProxy.lock) {
                WebViewProxy.overrideApplied = true;
            }
        } catch (Throwable failed) {
            WebViewProxy.mainHandler.removeCallbacks(timeout);
            if (token.compareAndSet(false, true)) {
                WebViewProxy.logProxyEvent("override_failed", failed.getClass().getSimpleName(), elapsed);
                WebViewProxy.flushPendingTasks();
            }
        }
    }
}
