package app.core;

import android.content.Intent;

import java.util.function.Consumer;

import handlers.IntentHandler;
import webcompat.BridgeGuard;
import webcompat.PortSender;

public final class ActionConsumer implements Consumer {

    public final int type;
    public final Object target;

    public ActionConsumer(int type, Object target) {
        this.type = type;
        this.target = target;
    }

    @Override
    public final void accept(Object o) {
        // Type 0 passes an Intent to IntentHandler. Other types post a String through PortSender.
        switch (type) {

            case 0: {
                ((IntentHandler) target).handle((Intent) o);
                return;
            }

            default: {
                PortSender sender = (PortSender) target;
                String msg = (String) o;
                // This throws before posting when the bridge feature is unsupported.
                if (!BridgeGuard.feature.isSupported()) { throw BridgeGuard.unsupportedException(); }
                sender.proxy.postMessage(msg);
                return;
            }
        }
    }
}
