/*
 * Delivers a DownloadProgress snapshot from a posted runnable. Kind 0 passes it straight to the
 * updater's listener. Any other kind passes it on only when a listener is set, and also puts
 * formatProgress text into the install dialog while that dialog is showing.
 */
package app.core;

import android.app.Dialog;

public final class ProgressRunnable implements Runnable {
    public final UpdateManager updater;
    public final DownloadProgress state;
    public final int kind;

    public ProgressRunnable(UpdateManager updater, DownloadProgress state, int kind) {
        this.kind = kind;
        this.updater = updater;
        this.state = state;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0 -> this.updater.listener.accept(this.state);
            default -> {
                UpdateManager u = this.updater;
                ActivityConsumer l = u.listener;
                DownloadProgress p = this.state;
                if (l != null) {
                    l.accept(p);
                }
                Dialog d = u.installDialog;
                if (d != null && d.isShowing()) {
                    u.installDialog.setMessage(p.formatProgress());
                }
            }
        }
    }
}
