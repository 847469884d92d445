/*
 * Ends a failed update check: it clears the in-progress flag so another check can start, and shows
 * a retry toast only for a manual check.
 */
package app.core;

public final class UpdateFailedTask implements Runnable {
    public final UpdateManager updater;
    public final boolean manual;

    public UpdateFailedTask(UpdateManager appUpdater, boolean manual) {
        this.updater = appUpdater;
        this.manual = manual;
    }

    @Override
    public final void run() {
        UpdateManager appUpdater = this.updater;
        appUpdater.checkInProgress = false;
        if (this.manual) {
            appUpdater.showToast("暂时无法获取更新信息，请稍后重试");
        }
    }
}
