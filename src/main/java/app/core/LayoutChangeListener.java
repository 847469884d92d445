/*
 * Watches a view's layout and asks the activity to refresh its native script when the view's
 * width, converted to dp, differs from the width the activity last recorded.
 */
package app.core;

import android.view.View;

import land.deepseek.app.MainActivity;

public final class LayoutChangeListener implements View.OnLayoutChangeListener {
    public final MainActivity activity;

    public LayoutChangeListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        MainActivity mainActivity = this.activity;
        int width = right - left;
        // Skips collapsed views and layout passes where the pixel width did not change.
        if (width <= 0 || width == oldRight - oldLeft) {
            return;
        }
        // Density is clamped to at least 1 and the result to at least 1; e.g. 1080 px at density
        // 2.75 gives round(392.7) = 393 dp.
        int max = Math.max(1, Math.round(width / Math.max(mainActivity.getResources().getDisplayMetrics().density, 1.0f)));
        if (max != mainActivity.lastWidthDp) {
            mainActivity.refreshNativeScript(max, true);
        }
    }
}
