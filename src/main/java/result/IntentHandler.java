package result;

import android.app.Activity;

import contract.PersonBuilder;

/**
 * A launcher registered with androidx.activity.p_2.f: launch starts the request of its contract
 * under its request code, and the activity hands the answer to its callback.
 */
public final class IntentHandler {
    public final Activity activity;
    public final PersonBuilder contract;
    public final ResultCallback callback;
    public final int requestCode;

    public IntentHandler(Activity activity, PersonBuilder contract, ResultCallback callback, int requestCode) {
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
