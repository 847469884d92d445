package result;

/**
 * Receives the answer of an activity-result launcher: a Boolean for a permission request, a
 * results.ResultData for an activity started for a result.
 */
public interface ResultCallback {
    void handleResult(Object value);
}
