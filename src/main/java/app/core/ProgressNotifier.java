/*
 * Posts a byte-progress update to a callback as a JSON string with id and progressBytes, but only
 * while the bridge's generation still matches the one captured at creation. Failures in building
 * or delivering the JSON are swallowed.
 */
package app.core;

import java.util.function.Consumer;

import org.json.JSONObject;

public final class ProgressNotifier implements Runnable {
    public final ChatBridge bridge;
    public final int generation;
    public final Consumer callback;
    public final String id;
    public final long progressBytes;

    public ProgressNotifier(ChatBridge bridge, int generation, Consumer callback, String id, long progressBytes) {
        this.bridge = bridge;
        this.generation = generation;
        this.callback = callback;
        this.id = id;
        this.progressBytes = progressBytes;
    }

    @Override
    public final void run() {
        ChatBridge bridge = this.bridge;
        // Progress from an older generation is dropped.
        int generation = this.generation;
        Consumer consumer = this.callback;
        String id = this.id;
        long progress = this.progressBytes;
        if (generation == bridge.generation) {
            try {
                // For example, id "a" with 512 bytes gives {"id":"a","progressBytes":512}.
                consumer.accept(new JSONObject().put("id", id).put("progressBytes", progress).toString());
            } catch (Exception ignored) {
            }
        }
    }
}
