package androidx.activity;

import android.os.Build;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.util.ArrayDeque;

import app.core.ActivityHost;
import app.core.PendingRequest;

/**
 * The back dispatcher: a back press goes to the newest callback, or to the fallback when there is
 * none. On API 33+ it is also registered with the window's back-invoked dispatcher while it holds
 * a callback.
 */
public final class w_2 {
    /** The added callbacks, oldest first. */
    public final ArrayDeque<ActivityHost> b = new ArrayDeque<>();
    /** The callback of a back gesture in progress; a back press clears it. */
    public ActivityHost c;
    private final Runnable fallback;
    private OnBackInvokedDispatcher invoker;
    private OnBackInvokedCallback invokerCallback;
    private boolean registered;

    public w_2(Runnable fallback) {
        this.fallback = fallback;
    }

    /** Adds a callback for the owner's life (ignored once the owner is destroyed). */
    public void a(p_2 owner, ActivityHost callback) {
        if (owner.isDestroyed()) return;
        b.add(callback);
        callback.listeners.add(new PendingRequest(this, callback));
        updateEnabledCallbacks();
        callback.backCallback = new v_2(this);
    }

    public void onBackPressed() {
        c = null;
        if (b.isEmpty()) fallback.run();
        else b.getLast().handleOnBackPressed();
    }

    /** Links the window's back-invoked dispatcher (API 33+, f_2). */
    public void setInvoker(OnBackInvokedDispatcher dispatcher) {
        invoker = dispatcher;
        invokerCallback = this::onBackPressed;
        updateEnabledCallbacks();
    }

    /** Keeps the back-invoked registration while, and only while, a callback is added. */
    public void updateEnabledCallbacks() {
        boolean anyEnabled = !b.isEmpty();
        if (invoker == null || Build.VERSION.SDK_INT < 33 || anyEnabled == registered) return;
        if (anyEnabled) invoker.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, invokerCallback);
        else invoker.unregisterOnBackInvokedCallback(invokerCallback);
        registered = anyEnabled;
    }
}
