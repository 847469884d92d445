/*
 * Posts one of three update outcomes picked by the action code: 0 ends a download and shows a
 * failure toast unless it was cancelled, 1 ends it quietly, and any other value installs the
 * downloaded or cached package.
 */
package app.core;

import android.app.Dialog;

import java.io.File;

import land.deepseek.app.MainActivity;

public final class UpdateTaskRunner implements Runnable {
    public final int action;
    public final UpdateManager updater;

    public UpdateTaskRunner(UpdateManager appUpdater, int action) {
        this.action = action;
        this.updater = appUpdater;
    }

    @Override
    public final void run() {
        int action = this.action;
        UpdateManager appUpdater = this.updater;
        switch (action) {
            case 0:
                // Clearing checkInProgress lets the offer dialog start another download.
                appUpdater.checkInProgress = false;
                Dialog dialog = appUpdater.installDialog;
                if (dialog != null) {
                    dialog.dismiss();
                    appUpdater.installDialog = null;
                }
                ActivityConsumer resultCallback = appUpdater.listener;
                if (resultCallback != null) {
                    // The listener is called with null in both end paths.
                    resultCallback.accept(null);
                }
                // A set cancelFlag means the download was cancelled, so it ends with no error
                // toast.
                if (appUpdater.cancelFlag.get()) {
                    return;
                }
                appUpdater.showToast("更新下载或校验失败，请重新检查更新");
                return;
            case 1:
                Dialog openDialog = appUpdater.installDialog;
                if (openDialog != null) {
                    openDialog.dismiss();
                    appUpdater.installDialog = null;
                }
                ActivityConsumer callback = appUpdater.listener;
                if (callback != null) {
                    callback.accept(null);
                }
                return;
            default:
                MainActivity activity = appUpdater.activity;
                NotificationHelper.cancelNotification(activity, "update:ready");
                File apk = appUpdater.apkFile;
                // isFile also fails when the recorded file has been deleted since it was stored.
                if (apk != null && apk.isFile()) {
                    appUpdater.installDownloadedApk();
                } else {
                    // Fall back to the package left in the cache by an earlier download
                    File cachedApk = new File(new File(activity.getCacheDir(), "updates"), "update.apk");
                    if (cachedApk.isFile()) {
                        // Stored so that installDownloadedApk uses the cached package.
                        appUpdater.apkFile = cachedApk;
                        appUpdater.installDownloadedApk();
                    } else {
                        appUpdater.showToast("更新安装包已清理，请重新检查更新");
                    }
                }
                return;
        }
    }
}
