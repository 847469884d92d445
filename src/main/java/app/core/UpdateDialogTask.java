/*
 * Handles a finished update check: it clears the in-progress flag and stores the check time. It
 * then offers a newer version in a dialog, or, for a manual check, says the app is already
 * current.
 */
package app.core;

import android.app.AlertDialog;
import android.content.SharedPreferences;

import land.deepseek.app.MainActivity;
import land.deepseek.app.beta.R;

public final class UpdateDialogTask implements Runnable {
    public final UpdateManager updater;
    public final SharedPreferences prefs;
    public final UpdateInfo updateInfo;
    public final boolean manual;

    public UpdateDialogTask(UpdateManager appUpdater, SharedPreferences sharedPreferences, UpdateInfo updateInfo, boolean manual) {
        this.updater = appUpdater;
        this.prefs = sharedPreferences;
        this.updateInfo = updateInfo;
        this.manual = manual;
    }

    @Override
    public final void run() {
        UpdateManager appUpdater = this.updater;
        appUpdater.checkInProgress = false;
        SharedPreferences sharedPreferences = this.prefs;
        sharedPreferences.edit().putLong("checked", System.currentTimeMillis()).apply();
        UpdateInfo updateInfo = this.updateInfo;
        int latestCode = updateInfo.versionCode;
        boolean manual = this.manual;
        // Only a version code above 23, the code of the build named in the toast below, counts as
        // newer.
        if (latestCode > 23) {
            // Automatic checks skip a version already dismissed with "later"; manual checks always
            // show the dialog.
            if (manual || sharedPreferences.getInt("dismissed", 0) != latestCode) {
                MainActivity activity = appUpdater.activity;
                AlertDialog.Builder builder = new AlertDialog.Builder(activity, ThemeUtils.isDark(activity) ? R.style.NativeDarkDialog : R.style.NativeLightDialog);
                builder.setTitle("发现新版本 ".concat(updateInfo.versionName));
                builder.setMessage(updateInfo.notes.concat("\n\n下载后由系统确认安装，账号和聊天记录会保留。"));
                builder.setNegativeButton("稍后", new UpdateOfferClickListener(sharedPreferences, updateInfo, 0));
                builder.setPositiveButton("下载更新", new UpdateOfferClickListener(appUpdater, updateInfo, 1));
                // Kept in installDialog so that other update tasks can dismiss it.
                appUpdater.installDialog = builder.show();
            }
            return;
        }
        if (manual) {
            appUpdater.showToast("当前已是最新版本（1.0.10-beta.23）");
        }
    }
}
