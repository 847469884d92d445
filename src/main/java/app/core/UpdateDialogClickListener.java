/*
 * Handles update dialog buttons by action. 0 drops the install dialog reference and lets the
 * download continue in the background. 1 sets the cancel flag and posts UpdateTaskRunner kind 1 to
 * the main thread. 2 clears apkFile, and any other action opens the unknown-sources settings for
 * this package.
 */
package app.core;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public final class UpdateDialogClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final UpdateManager updater;

    public UpdateDialogClickListener(UpdateManager updater, int action) {
        this.action = action;
        this.updater = updater;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.action) {
            case 0 -> {
                updater.installDialog = null;
                updater.showToast("已切至后台下载");
            }
            case 1 -> {
                // The flag is set at once on the clicking thread; the follow-up work runs later
                // through postToMain.
                updater.cancelFlag.set(true);
                updater.postToMain(new UpdateTaskRunner(updater, 1));
            }
            case 2 -> updater.apkFile = null;
            default -> {
                try {
                    // awaitingInstallPermission is set before the settings intent starts and reset if
                    // it throws, so it stays true only when the screen opened.
                    updater.awaitingInstallPermission = true;
                    // The package: URI targets this app's own entry in the install-unknown-apps
                    // settings screen.
                    updater.activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + updater.activity.getPackageName())));
                } catch (Exception exception) {
                    updater.awaitingInstallPermission = false;
                    DiagnosticLogger reporter = DiagnosticLogger.instance;
                    if (reporter != null) {
                        // A failure is both logged and captured as an updater.check event carrying
                        // the exception's simple class name, followed by a toast.
                        reporter.log("updater", "install_permission failed " + exception.getClass().getSimpleName(), "error");
                        reporter.captureEvent("updater.check", null, "install_permission", "failed", "INSTALL_PERMISSION", null, null, null, exception.getClass().getSimpleName(), null, null);
                    }
                    updater.showToast("无法打开安装权限设置");
                }
            }
        }
    }
}
