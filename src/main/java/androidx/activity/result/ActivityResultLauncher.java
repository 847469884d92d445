package androidx.activity.result;

import android.app.Activity;

import androidx.activity.result.contract.ActivityResultContract;

/**
 * A launcher registered with ComponentActivity.registerForActivityResult: launch starts the request
 * of its contract under its request code, and the activity hands the answer to its callback.
 */
public final class ActivityResultLauncher {
    public final Activity activity;
    public final ActivityResultContract contract;
    public final ActivityResultCallback callback;
    public final int requestCode;

    public ActivityResultLauncher(Activity activity, ActivityResultContract contract, ActivityResultCallback callback, int requestCode) {
        this.activity = activity;
        this.contract = contract;
        this.callback = callback;
        this.requestCode = requestCode;
    }

    /** Input: the permission name for a permission contract, the Intent for an activity result. */
    public void launch(Object input) {
        contract.launch(activity, input, requestCode);
    }
}
