package app.core;

import java.util.concurrent.CopyOnWriteArrayList;

import functions.Action;

/**
 * A back-press callback added to androidx.activity.w_2. While enabled, the newest one gets each
 * back press.
 */
public abstract class BackCallback {
    public boolean enabled;
    /** Its registrations; PendingRequest.dispose removes one. */
    public final CopyOnWriteArrayList<PendingRequest> cancellables = new CopyOnWriteArrayList<>();
    /** Set by the dispatcher that holds it. */
    public Action onEnabledChanged;

    public BackCallback(boolean enabled) {
        this.enabled = enabled;
    }

    public abstract void handleOnBackPressed();
}
