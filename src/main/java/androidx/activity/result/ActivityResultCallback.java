package androidx.activity.result;

/**
 * Receives the answer of an activity-result launcher: a Boolean for a permission request, a
 * ActivityResult for an activity started for a result.
 */
public interface ActivityResultCallback {
    void onActivityResult(Object value);
}
