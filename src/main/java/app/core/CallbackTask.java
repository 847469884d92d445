/*
 * Carries one bridge reply back to a callback and drops it if the bridge's generation has changed
 * since the work began. The constructor used sets the mode. The first constructor reports a page
 * or account result through ChatBridge.sendChunked under a request id and clears the bridge's busy
 * flag. The second hands a plain message to the callback, records success in an AtomicBoolean and
 * releases a CountDownLatch so a waiting thread can go on; it clears busy only when the persistent
 * flag is set.
 */
package app.core;

import java.io.Serializable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.json.JSONObject;

public final class CallbackTask implements Runnable {
    public final int mode;
    public final ChatBridge owner;
    public final int generation;
    public final String message;
    public final Consumer callback;
    public final Serializable payload;
    public final boolean flag;
    public final Object data;

    public CallbackTask(ChatBridge owner, int generation, String subject, Consumer callback, String requestId, boolean persistent, JSONObject history) {
        this.mode = 0;
        this.owner = owner;
        this.generation = generation;
        this.message = subject;
        this.callback = callback;
        // The request id is kept in `payload`. The `mode` field is fixed by whichever constructor
        // was used.
        this.payload = requestId;
        this.flag = persistent;
        this.data = history;
    }

    public CallbackTask(ChatBridge owner, int generation, boolean persistent, Consumer callback, String message, AtomicBoolean taskError, CountDownLatch done) {
        this.mode = 1;
        this.owner = owner;
        this.generation = generation;
        this.flag = persistent;
        this.callback = callback;
        this.message = message;
        this.payload = taskError;
        this.data = done;
    }

    // Mode 0 reports a page result; mode 1 delivers a message and always releases the latch.
    @Override
    public final void run() {
        ChatBridge bridge = this.owner;
        int generation = this.generation;
        boolean flag = this.flag;
        Consumer consumer = this.callback;
        String message = this.message;
        switch (this.mode) {
            case 0:
                // A mismatched generation means a newer request has replaced this one, so the
                // result is thrown away and busy is left as it is.
                if (generation == bridge.generation) {
                    bridge.busy = false;
                    String key = (String) this.payload;
                    try {
                        // Order of choice: an error message wins, then a persistent request takes
                        // the account id from the JSON data, and otherwise the raw data object is
                        // sent.
                        if (message != null) {
                            ChatBridge.sendChunked(consumer, key, null, message);
                        } else if (flag) {
                            String subject = ChatBridge.extractUserId((JSONObject) this.data);
                            // With no id in the response the login can't be confirmed, so the
                            // session is closed before the error text is sent.
                            if (subject == null) {
                                bridge.closeSession();
                                ChatBridge.sendChunked(consumer, key, null, "无法确认官网账号，请重新登录。");
                            } else {
                                bridge.subject = subject;
                                ChatBridge.sendChunked(consumer, key, new JSONObject().put("subject", bridge.subject), null);
                            }
                        } else {
                            ChatBridge.sendChunked(consumer, key, (JSONObject) this.data, null);
                        }
                    } catch (Exception exception) {
                        ChatBridge.sendChunked(consumer, key, null, "官网读取失败，请重试。");
                    }
                }
                return;
            default:
                try {
                    if (generation == bridge.generation) {
                        if (flag) {
                            bridge.busy = false;
                        }
                        // The success flag is set only after the callback returns without
                        // throwing, so a RuntimeException leaves it unchanged.
                        consumer.accept(message);
                        ((AtomicBoolean) this.payload).set(true);
                    }
                } catch (RuntimeException ignored) {
                } finally {
                    ((CountDownLatch) this.data).countDown();
                }
                return;
        }
    }
}
