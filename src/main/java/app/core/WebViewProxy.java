/*
 * Routes WebView traffic for a fixed set of static hosts through a local proxy, sharing static
 * state guarded by lock. runWhenReady queues tasks and starts setup once, or skips the local proxy
 * when a system proxy is configured; flushPendingTasks then runs the queue and releases
 * readyLatch. proxyFor picks the proxy for a URL, and applyProxyOverride sets or clears the
 * WebView override as the system proxy state changes.
 */
package app.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.ProxyInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import androidx.webkit.ProxyConfig;
import androidx.webkit.ProxyController;
import androidx.webkit.WebViewFeature;

public abstract class WebViewProxy {
    /**
     * Set from the first caller that yields an application context; later callers don't replace
     * it.
     */
    public static Context appContext;
    public static final Object lock = new Object();
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Counted down when tasks are flushed or when the local proxy is not needed; proxyFor waits on
     * it for up to 1500 ms off the main thread.
     */
    public static final CountDownLatch readyLatch = new CountDownLatch(1);
    public static LocalDnsProxy proxyServer;
    public static final ArrayList<Runnable> pendingTasks = new ArrayList<Runnable>();
    /**
     * initScheduled marks that a caller has claimed the one-time setup in runWhenReady, while
     * initPending marks a proxy start in progress; flushPendingTasks clears only initScheduled.
     */
    public static boolean initScheduled;
    public static boolean initPending;
    public static long initStartTime;
    public static boolean initDone;
    public static boolean systemProxyInUse;
    /**
     * Set only after setProxyOverride returned without throwing; applyProxyOverride checks it so
     * the override isn't set or cleared twice.
     */
    public static boolean overrideApplied;
    public static boolean callbackRegistered;
    public static Network activeNetwork;

    public static ProxyConfig buildProxyConfig(int port) {
        ArrayList<String> bypass = new ArrayList<String>();
        String proxyUrl = "http://127.0.0.1:" + port;
        ProxyConfig.Builder builder = new ProxyConfig.Builder().addProxyRule(proxyUrl).addDirect();
        if (WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE_REVERSE_BYPASS)) {
            // With reverse bypass, only the listed hosts go through the local proxy.
            bypass.addAll(Collections.unmodifiableList(new ArrayList<String>(DohResolver.STATIC_HOSTS.keySet())));
            for (String host : bypass) builder.addBypassRule(host);
            return builder.setReverseBypassEnabled(true).build();
        }
        // Without reverse bypass every host goes through the local proxy except simple hostnames
        // that contain no dot.
        return builder.bypassSimpleHostnames().build();
    }

    public static void runWhenReady(final Context ctx, final Runnable task) {
        // When neither fixed URL is a static host, setup is marked done, the latch released, and
        // the task run at once on the main thread or posted there.
        if (!DohResolver.isStaticHostUrl("https://web.nimbus.example") && !DohResolver.isStaticHostUrl("https://download.example")) {
            synchronized (lock) {
                initDone = true;
            }
            readyLatch.countDown();
            if (Looper.myLooper() == Looper.getMainLooper()) {
                task.run();
            } else {
                mainHandler.post(task);
            }
            return;
        }

        boolean scheduleInit = false;
        final Context appCtx = ctx.getApplicationContext();
        synchronized (lock) {
            if (appCtx != null && appContext == null) {
                appContext = appCtx;
            }
            // After setup the task is posted to the main thread wrapped in a DeferredTask with the
            // stored application context instead of being queued.
            if (initDone) {
                final Context done = appContext;
                mainHandler.post(new androidx.activity.DeferredTask(done, task, 10));
                return;
            }
            // Every caller queues its task, but only the one that finds initScheduled false sets
            // scheduleInit and starts the setup below.
            pendingTasks.add(task);
            if (!initScheduled) {
                initScheduled = true;
                scheduleInit = true;
            }
        }

        Context watchedContext = appContext;
        if (watchedContext != null) {
            boolean register = false;
            synchronized (lock) {
                // The default network callback is registered at most once; a RuntimeException from
                // the system service is ignored and leaves the flag set.
                if (!callbackRegistered) {
                    callbackRegistered = true;
                    register = true;
                }
            }
            if (register) {
                ConnectivityManager cm = (ConnectivityManager) watchedContext
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm != null) {
                    try {
                        cm.registerDefaultNetworkCallback(new NetworkWatcher(2, watchedContext));
                    } catch (RuntimeException ignored) {
                    }
                }
            }
        }

        if (scheduleInit) {
            // With a system proxy configured the local proxy is skipped: the state is recorded,
            // the event logged with zero elapsed time, and the queue flushed right away.
            if (isSystemProxySet(appContext, null)) {
                synchronized (lock) {
                    systemProxyInUse = true;
                }
                logProxyEvent("system_proxy_bypass", "SYSTEM_PROXY", 0L);
                flushPendingTasks();
                return;
            }
            synchronized (lock) {
                initPending = true;
                initStartTime = SystemClock.elapsedRealtime();
            }
            Thread initThread = new Thread(new TaskRunnable(1),
                "webview-proxy-init");
            initThread.setDaemon(true);
            initThread.start();
        }
    }


    public static void flushPendingTasks() {
        ArrayList<Runnable> toRun;
        boolean shouldReapply;
        synchronized (lock) {
            initDone = true;
            initScheduled = false;
            // The queue is copied and emptied under the lock, so the tasks run outside it and
            // tasks arriving later take the initDone path instead.
            toRun = new ArrayList<Runnable>(pendingTasks);
            pendingTasks.clear();
            // Only clear the override again if it was actually applied.
            shouldReapply = systemProxyInUse && overrideApplied;
        }
        readyLatch.countDown();
        for (Runnable task : toRun) {
            task.run();
        }
        // A system proxy found while the override was active leads applyProxyOverride(true) to
        // clear it.
        if (shouldReapply) {
            applyProxyOverride(true);
        }
    }

    public static boolean isSystemProxySet(Context ctx, LinkProperties linkProps) {
        // Link properties, when given, decide alone; otherwise the default proxy from
        // ConnectivityManager decides, and only when there is no context, no service or the lookup
        // throws are the JVM properties http.proxyHost and https.proxyHost consulted.
        if (linkProps != null) {
            ProxyInfo proxy = linkProps.getHttpProxy();
            if (proxy != null) {
                String host = proxy.getHost();
                Uri pac = proxy.getPacFileUrl();
                String pacUrl = (pac != null && !Uri.EMPTY.equals(pac)) ? pac.toString() : null;
                return DohResolver.hasText(host)
                        || DohResolver.hasText(pacUrl)
                        || DohResolver.hasText(null)
                        || DohResolver.hasText(null);
            }
            return false;
        }
        if (ctx != null) {
            try {
                ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm != null) {
                    ProxyInfo proxy = cm.getDefaultProxy();
                    if (proxy != null) {
                        String host = proxy.getHost();
                        Uri pac = proxy.getPacFileUrl();
                        String pacUrl = (pac != null && !Uri.EMPTY.equals(pac)) ? pac.toString() : null;
                        return DohResolver.hasText(host)
                                || DohResolver.hasText(pacUrl)
                                || DohResolver.hasText(null)
                                || DohResolver.hasText(null);
                    }
                    return false;
                }
            } catch (RuntimeException ignored) {
            }
        }
        String httpProxyHost = System.getProperty("http.proxyHost");
        String httpsProxyHost = System.getProperty("https.proxyHost");
        return DohResolver.hasText(null)
                || DohResolver.hasText(null)
                || DohResolver.hasText(httpProxyHost)
                || DohResolver.hasText(httpsProxyHost);
    }

    /**
     * Hosts outside the static set, or every host when neither fixed URL is static, go direct.
     */
    public static Proxy proxyFor(String url) {
        if ((!DohResolver.isStaticHostUrl("https://web.nimbus.example") && !DohResolver.isStaticHostUrl("https://download.example"))
                || !DohResolver.isStaticHostUrl(url)) {
            return Proxy.NO_PROXY;
        }
        // Only threads other than the main thread wait on readyLatch, for at most 1500 ms; an
        // interrupt ends the wait and restores the interrupt flag.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            try {
                readyLatch.await(1500, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }
        synchronized (lock) {
            // Even after the wait, a system proxy or a missing or closed server yields NO_PROXY;
            // otherwise the proxy points at the server's local port on 127.0.0.1.
            if (systemProxyInUse
                    || proxyServer == null
                    || !proxyServer.isOpen()) {
                return Proxy.NO_PROXY;
            }
            return new Proxy(Proxy.Type.HTTP,
                    new InetSocketAddress("127.0.0.1", proxyServer.serverSocket.getLocalPort()));
        }
    }

    public static void resetProxyState() {
        LocalDnsProxy proxy;
        synchronized (lock) {
            // The server reference is read under the lock, but its resolver cache is cleared and
            // nextServerIndex reset to 0 outside it.
            proxy = proxyServer;
        }
        if (proxy != null) {
            proxy.resolver.cache.clear();
            proxy.resolver.nextServerIndex.set(0);
        }
    }

    /**
     * No-op until a DiagnosticLogger exists. Logs lines like "proxy init=system_proxy_bypass
     * SYSTEM_PROXY".
     */
    public static void logProxyEvent(String event, String phase, Long elapsedMs) {
        DiagnosticLogger reporter = DiagnosticLogger.instance;
        if (reporter == null) {
            return;
        }
        // Writes the event to the info log under the network tag and also records it as a
        // net.proxy_state event with the phase and elapsed time.
        reporter.logInfo("network", "proxy init=" + event + " ".concat(phase));
        reporter.captureEvent("net.proxy_state", null, "init", event, phase, null, elapsedMs, null, null, null, null);
    }

    public static void applyProxyOverride(boolean isSystemProxy) {
        LocalDnsProxy proxy;
        boolean wasApplied;
        boolean shouldStart;
        synchronized (lock) {
            // systemProxyInUse is recorded even before setup finishes, so flushPendingTasks can
            // act on it later; nothing else happens until initDone.
            systemProxyInUse = isSystemProxy;
            if (!initDone)
                return;
            proxy = proxyServer;
            wasApplied = overrideApplied;
            // A lazy start is claimed only when no system proxy is in use, no open server exists
            // and no start is already pending.
            if (!isSystemProxy && (proxy == null || !proxy.isOpen())
                    && !initPending) {
                initPending = true;
                shouldStart = true;
            } else {
                shouldStart = false;
            }
        }
        // For a system proxy the override flag is dropped before clearProxyOverride is called, and
        // any exception from the controller is ignored.
        if (isSystemProxy) {
            if (!wasApplied || !WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
                // Nothing to clear: either the override was never set, or the
                // WebView version doesn't support it.
                return;
            }
            synchronized (lock) {
                overrideApplied = false;
            }
            try {
                Executor executor = mainHandler::post;
                TaskRunnable onCleared = new TaskRunnable(2);
                ProxyController.getInstance().clearProxyOverride(executor, onCleared);
            } catch (Exception ignored) {
            }
            return;
        }
        if (shouldStart) {
            Thread lazyInit = new Thread(new TaskRunnable(3),
                    "webview-proxy-lazy");
            lazyInit.setDaemon(true);
            lazyInit.start();
            return;
        }
        if (proxy == null || !proxy.isOpen()) {
            return;
        }
        if (wasApplied || !WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
            // Already applied, or WebView lacks the feature.
            return;
        }
        try {
            ProxyConfig config = buildProxyConfig(
                    proxy.serverSocket.getLocalPort());
            ProxyController.getInstance().setProxyOverride(config, mainHandler::post,
                    new TaskRunnable(2));
            synchronized (lock) {
                overrideApplied = true;
            }
        } catch (Exception ignored) {
            synchronized (lock) {
                overrideApplied = false;
            }
        }
    }

}
