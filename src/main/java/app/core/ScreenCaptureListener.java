/*
 * Forwards each screen capture notification from the Activity to the given MainActivityTaskRunner
 * by calling its run method.
 */
package app.core;

import android.app.Activity;

public final class ScreenCaptureListener implements Activity.ScreenCaptureCallback {
    public final MainActivityTaskRunner callback;

    public ScreenCaptureListener(MainActivityTaskRunner callback) {
        this.callback = callback;
    }

    @Override
    public final void onScreenCaptured() {
        callback.run();
    }
}
