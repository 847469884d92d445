package androidx.activity;

import android.os.Build;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.util.ArrayDeque;
import java.util.Iterator;

import app.core.BackCallback;
import app.core.PendingRequest;

/**
 * The back dispatcher: a back press goes to the newest enabled callback, or to the fallback when
 * none is enabled. On API 33+ it is also registered with the window's back-invoked dispatcher
 * while a callback is enabled.
 */
public final class w_2 {
    /** The added callbacks, oldest first. */
    public final ArrayDeque<BackCallback> b = new ArrayDeque<>();
    /** The callback of a back gesture in progress; a back press clears it. */
    public BackCallback c;
    private final Runnable fallback;
    private OnBackInvokedDispatcher invoker;
    private OnBackInvokedCallback invokerCallback;
    private boolean registered;

    public w_2(Runnable fallback) {
        this.fallback = fallback;
    }

    /** Adds a callback for the owner's life (ignored once the owner is destroyed). */
    public void a(p_2 owner, BackCallback callback) {
        if (owner.isDestroyed()) return;
        b.add(callback);
        callback.cancellables.add(new PendingRequest(this, callback));
        updateEnabledCallbacks();
        callback.onEnabledChanged = new v_2(this);
    }

    public void onBackPressed() {
        c = null;
        Iterator<BackCallback> callbacks = b.descendingIterator();
        while (callbacks.hasNext()) {
            BackCallback callback = callbacks.next();
            if (callback.enabled) {
                callback.handleOnBackPressed();
                return;
            }
        }
        fallback.run();
    }

    /** Links the window's back-invoked dispatcher (API 33+, f_2). */
    public void setInvoker(OnBackInvokedDispatcher dispatcher) {
        invoker = dispatcher;
        invokerCallback = this::onBackPressed;
        updateEnabledCallbacks();
    }

    /** Keeps the back-invoked registration while, and only while, a callback is enabled. */
    public void updateEnabledCallbacks() {
        boolean anyEnabled = false;
        for (BackCallback callback : b) anyEnabled |= callback.enabled;
        if (invoker == null || Build.VERSION.SDK_INT < 33 || anyEnabled == registered) return;
        if (anyEnabled) invoker.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, invokerCallback);
        else invoker.unregisterOnBackInvokedCallback(invokerCallback);
        registered = anyEnabled;
    }
}
