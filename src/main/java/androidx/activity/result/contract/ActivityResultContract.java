package androidx.activity.result.contract;

import android.app.Activity;
import android.content.Intent;

/**
 * The activity-result contracts: kind 0 requests one runtime permission (input its name, answer
 * Boolean granted); kind 1 starts an activity for a result (input an Intent, answer
 * ActivityResult).
 */
public final class ActivityResultContract {
    public final int kind;

    public ActivityResultContract(int kind) {
        this.kind = kind;
    }

    public void launch(Activity activity, Object input, int requestCode) {
        if (kind == 0) {
            activity.requestPermissions(new String[]{(String) input}, requestCode);
        } else {
            activity.startActivityForResult((Intent) input, requestCode);
        }
    }
}
