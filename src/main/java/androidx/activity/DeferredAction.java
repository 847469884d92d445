package androidx.activity;

/** The app's small deferred actions, one Runnable type chosen by kind. */
public final class DeferredAction implements Runnable {
    public final int kind;
    public final Object target;

    public DeferredAction(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 1: {
                // The proxy override's callback did not come in time: run the waiting tasks
                // anyway, unless the callback (UpdateCheckTask) already took the token.
                if (((java.util.concurrent.atomic.AtomicBoolean) target).compareAndSet(false, true)) {
                    app.core.WebViewProxy.logProxyEvent("override_timeout", "TIMEOUT", Math.max(0L,
                            android.os.SystemClock.elapsedRealtime() - app.core.WebViewProxy.initStartTime));
                    app.core.WebViewProxy.flushPendingTasks();
                }
                break;
            }
            case 2: {
                // The updater's network returned: re-check unless its watcher was replaced or
                // the updater was cancelled.
                app.core.NetworkWatcher watcher = (app.core.NetworkWatcher) target;
                app.core.UpdateManager manager = (app.core.UpdateManager) watcher.owner;
                if (manager.networkCallback == watcher && !manager.cancelled) manager.checkForUpdate(false);
                break;
            }
            case 3:
                ((land.deepseek.app.BackgroundTaskService) target).stopTaskService();
                break;
            case 4:
                app.core.WebViewHelper.destroyWebView((android.webkit.WebView) target);
                break;
            default:
                break;
        }
    }
}
