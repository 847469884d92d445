package androidx.activity;

import android.os.Build;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.util.ArrayDeque;

import app.core.BackPressHandler;
import app.core.PendingRequest;

/**
 * The back dispatcher: a back press goes to the newest callback, or to the fallback when there is
 * none. On API 33+ it is also registered with the window's back-invoked dispatcher while it holds
 * a callback.
 */
public final class OnBackPressedDispatcher {
    /** The added callbacks, oldest first. */
    public final ArrayDeque<BackPressHandler> callbacks = new ArrayDeque<>();
    /** The callback of a back gesture in progress; a back press clears it. */
    public BackPressHandler inProgressCallback;
    private final Runnable fallback;
    private OnBackInvokedDispatcher invoker;
    private OnBackInvokedCallback invokerCallback;
    private boolean registered;

    public OnBackPressedDispatcher(Runnable fallback) {
        this.fallback = fallback;
    }

    /** Adds a callback for the owner's life (ignored once the owner is destroyed). */
    public void addCallback(ComponentActivity owner, BackPressHandler callback) {
        if (owner.isDestroyed()) return;
        callbacks.add(callback);
        callback.listeners.add(new PendingRequest(this, callback));
        updateEnabledCallbacks();
        callback.backCallback = new EnabledChangedCallback(this);
    }

    public void onBackPressed() {
        inProgressCallback = null;
        if (callbacks.isEmpty()) fallback.run();
        else callbacks.getLast().handleOnBackPressed();
    }

    /** Links the window's back-invoked dispatcher (API 33+, BackInvokedObserver). */
    public void setInvoker(OnBackInvokedDispatcher dispatcher) {
        invoker = dispatcher;
        invokerCallback = this::onBackPressed;
        updateEnabledCallbacks();
    }

    /** Keeps the back-invoked registration while, and only while, a callback is added. */
    public void updateEnabledCallbacks() {
        boolean anyEnabled = !callbacks.isEmpty();
        if (invoker == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || anyEnabled == registered) return;
        if (anyEnabled) invoker.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, invokerCallback);
        else invoker.unregisterOnBackInvokedCallback(invokerCallback);
        registered = anyEnabled;
    }
}
