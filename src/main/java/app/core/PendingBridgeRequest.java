/*
 * Immutable holder that ties a numeric id and a request id to the Consumer that answers them and
 * the ChatBridge they belong to.
 */
package app.core;

import java.util.function.Consumer;

public final class PendingBridgeRequest {
    public final ChatBridge target;
    public final int id;
    public final Consumer callback;
    public final String requestId;

    public PendingBridgeRequest(final int id, final String requestId, final Consumer callback, final ChatBridge target) {
        this.target = target;
        this.id = id;
        this.callback = callback;
        this.requestId = requestId;
    }
}
