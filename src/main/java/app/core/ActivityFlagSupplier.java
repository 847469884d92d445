/*
 * Exposes MainActivity's resumed flag as a BooleanSupplier, read live on each call rather than
 * captured once.
 */
package app.core;

import java.util.function.BooleanSupplier;

import land.deepseek.app.MainActivity;

public final class ActivityFlagSupplier implements BooleanSupplier {
    public final MainActivity activity;

    public ActivityFlagSupplier(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean getAsBoolean() {
        return this.activity.resumed;
    }
}
