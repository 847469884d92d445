package androidx.activity;

import functions.Action;

/** The dispatcher's updateEnabledCallbacks as a callback's onEnabledChanged. */
public final class v_2 implements Action {
    public final w_2 dispatcher;

    public v_2(w_2 dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public void invoke() {
        dispatcher.updateEnabledCallbacks();
    }
}
