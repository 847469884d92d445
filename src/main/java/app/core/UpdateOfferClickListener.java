/*
 * Handles the update offer dialog's buttons: "later" stores the offered version code as dismissed
 * so automatic checks stop offering it, and "download" starts the download behind a progress
 * dialog.
 */
package app.core;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import land.deepseek.app.MainActivity;
import land.deepseek.app.beta.R;

/**
 * target is SharedPreferences for action 0 ("later") and UpdateManager for any other action
 * ("download").
 */
public final class UpdateOfferClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final Object target;
    public final UpdateInfo updateInfo;

    public UpdateOfferClickListener(Object target, UpdateInfo updateInfo, int action) {
        this.action = action;
        this.target = target;
        this.updateInfo = updateInfo;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.action) {
            case 0:
                ((SharedPreferences) this.target).edit().putInt("dismissed", this.updateInfo.versionCode).apply();
                return;
            default:
                UpdateManager appUpdater = (UpdateManager) this.target;
                UpdateInfo updateInfo = this.updateInfo;
                // checkInProgress also blocks a second tap or a tap during a running check, and
                // cancelled blocks any new download.
                if (appUpdater.cancelled || appUpdater.checkInProgress) {
                    return;
                }
                appUpdater.checkInProgress = true;
                // Resetting cancelFlag keeps an earlier cancel from affecting this download.
                appUpdater.cancelFlag.set(false);
                appUpdater.versionName = updateInfo.versionName;
                NotificationHelper.cancelNotification(appUpdater.activity, "update:ready");
                // Progress starts at 0 of updateInfo.size bytes and is posted to the main thread
                // only when a listener is set.
                DownloadProgress downloadProgress = new DownloadProgress(updateInfo.versionName, 0, 0L, updateInfo.size);
                if (appUpdater.listener != null) {
                    appUpdater.postToMain(new ProgressRunnable(appUpdater, downloadProgress, 0));
                }
                MainActivity activity = appUpdater.activity;
                AlertDialog.Builder builder = new AlertDialog.Builder(activity, ThemeUtils.isDark(activity) ? R.style.NativeDarkDialog : R.style.NativeLightDialog);
                builder.setTitle("正在下载更新 ".concat(updateInfo.versionName));
                builder.setMessage("正在下载…");
                builder.setNeutralButton("后台下载", new UpdateDialogClickListener(appUpdater, 0));
                builder.setNegativeButton("取消", new UpdateDialogClickListener(appUpdater, 1));
                appUpdater.installDialog = builder.create();
                // Outside taps cannot close the dialog; a back-press cancel goes to
                // DialogCancelListener.
                appUpdater.installDialog.setCanceledOnTouchOutside(false);
                appUpdater.installDialog.setOnCancelListener(new DialogCancelListener(0, appUpdater));
                appUpdater.installDialog.show();
                // The download task is queued only after the dialog is shown.
                appUpdater.executor.execute(new androidx.activity.DeferredTask(appUpdater, updateInfo, 1));
                return;
        }
    }
}
