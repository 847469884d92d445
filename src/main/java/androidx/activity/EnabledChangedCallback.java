/*
 * Wraps the dispatcher's updateEnabledCallbacks as a Runnable; addCallback stores one as each
 * added callback's backCallback, so running it re-syncs the window's back-invoked registration.
 */
package androidx.activity;

/** The dispatcher's updateEnabledCallbacks as a callback's onEnabledChanged. */
public final class EnabledChangedCallback implements Runnable {
    public final OnBackPressedDispatcher dispatcher;

    public EnabledChangedCallback(OnBackPressedDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public void run() {
        // Registration follows whether any callback is added, regardless of each callback's own
        // state.
        dispatcher.updateEnabledCallbacks();
    }
}
