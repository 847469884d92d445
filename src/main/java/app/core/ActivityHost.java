package app.core;

import java.util.concurrent.CopyOnWriteArrayList;

import land.deepseek.app.MainActivity;

public final class ActivityHost {
    public final MainActivity activity;
    /**
     * Copy-on-write, so listeners can be iterated while others are added or removed.
     */
    public final CopyOnWriteArrayList listeners = new CopyOnWriteArrayList<>();
    public androidx.activity.v_2 backCallback;

    public ActivityHost(MainActivity activity) {
        this.activity = activity;
    }
}
