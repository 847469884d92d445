package app.core;

import android.content.DialogInterface;

/**
 * Kind 0 clears the UpdateManager install dialog. Any other kind needs a PhoneLoginDialog target and
 * cancels the login.
 */
public final class DialogCancelListener implements DialogInterface.OnCancelListener {
    public final int kind;
    public final Object target;

    public DialogCancelListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        switch (this.kind) {
            case 0 -> ((UpdateManager) target).installDialog = null;
            default -> ((PhoneLoginDialog) target).cancelLogin();
        }
    }
}
