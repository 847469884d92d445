package app.core;

import android.content.Intent;

import androidx.webkit.JavaScriptReplyProxy;

import java.util.function.Consumer;

import androidx.activity.result.ActivityResultLauncher;

public final class ActionConsumer implements Consumer {

    public final int type;
    public final Object target;

    public ActionConsumer(int type, Object target) {
        this.type = type;
        this.target = target;
    }

    @Override
    public final void accept(Object o) {
        // Type 0 passes an Intent to the launcher. Other types post a String through the reply
        // proxy of a message listener.
        switch (type) {

            case 0: {
                ((ActivityResultLauncher) target).launch((Intent) o);
                return;
            }

            default: {
                JavaScriptReplyProxy sender = (JavaScriptReplyProxy) target;
                String msg = (String) o;
                sender.postMessage(msg);
                return;
            }
        }
    }
}
