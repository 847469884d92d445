/*
 * One NetworkCallback whose behaviour depends on kind. Kind 0 forwards availability to an
 * UpdateManager on its main thread, and kind 1 tracks the MainActivity's network handle. Any other
 * kind keeps WebViewProxy.activeNetwork and the proxy state in step with the system, reading and
 * writing the shared network under WebViewProxy.lock and posting proxy results to
 * WebViewProxy.mainHandler. Only kind 2 overrides onLost and onLinkPropertiesChanged; other kinds
 * fall back to the defaults.
 */
package app.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;

import land.deepseek.app.MainActivity;

public final class NetworkWatcher extends ConnectivityManager.NetworkCallback {
    public final int kind;
    /**
     * Cast according to kind: UpdateManager for 0, MainActivity for 1 and Context otherwise.
     */
    public final Object owner;
    public NetworkWatcher(int kind, Object owner) { this.kind = kind; this.owner = owner; }
    @Override public final void onAvailable(Network network) {
        switch (kind) {
            case 0: ((UpdateManager) owner).postToMain(new androidx.activity.DeferredAction(2, this)); break;
            case 1: {
                if (network == null) break;
                MainActivity activity = (MainActivity) owner;
                long previous = activity.networkHandle;
                long next = network.getNetworkHandle();
                // The first handle is only recorded. A switch such as 101 → 202 records 202 and
                // posts MainActivityTaskRunner action 3, while the same handle again posts
                // nothing.
                if (previous != 0 && activity.networkHandle != next) {
                    activity.networkHandle = next;
                    activity.handler.post(new MainActivityTaskRunner(activity, 3));
                } else {
                    activity.networkHandle = next;
                }
                break;
            }
            default: {
                boolean changed;
                synchronized (WebViewProxy.lock) {
                    // True only when an earlier network existed and differs, so the first network
                    // after none does not reset the proxy state.
                    changed = WebViewProxy.activeNetwork != null && !WebViewProxy.activeNetwork.equals(network);
                    WebViewProxy.activeNetwork = network;
                }
                if (changed) {
                    WebViewProxy.resetProxyState();
                }
                // Checked outside the lock, with no link properties passed.
                boolean mode = WebViewProxy.isSystemProxySet((Context) owner, null);
                WebViewProxy.mainHandler.post(new NetworkResultTask(1, mode));
            }
        }
    }
    @Override public void onLost(Network network) {
        switch (kind) {
            case 2:
                synchronized (WebViewProxy.lock) {
                    // Clears the shared network only when the lost one is the tracked one; the
                    // proxy state is reset either way.
                    if (network != null && network.equals(WebViewProxy.activeNetwork)) {
                        WebViewProxy.activeNetwork = null;
                    }
                }
                WebViewProxy.resetProxyState();
                break;
            default: super.onLost(network);
        }
    }
    @Override public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
        switch (kind) {
            case 2: {
                boolean enabled = WebViewProxy.isSystemProxySet((Context) owner, linkProperties);
                WebViewProxy.mainHandler.post(new NetworkResultTask(0, enabled));
                break;
            }
            default: super.onLinkPropertiesChanged(network, linkProperties);
        }
    }
}
