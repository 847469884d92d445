/*
 * Makes daemon threads, which don't keep the process alive, named by kind: 0 gives
 * "app-telemetry", 1 gives "local-dns-proxy", and any other value gives "webview-cookie-flush".
 */
package app.core;

import java.util.concurrent.ThreadFactory;

public final class NamedThreadFactory implements ThreadFactory {
    public final int kind;
    public NamedThreadFactory(int kind) { this.kind = kind; }
    @Override
    public final Thread newThread(Runnable r) {
        Thread t;
        switch (kind) {
            case 0: t = new Thread(r, "app-telemetry"); break;
            case 1: t = new Thread(r, "local-dns-proxy"); break;
            default: t = new Thread(r, "webview-cookie-flush"); break;
        }
        t.setDaemon(true);
        return t;
    }
}
