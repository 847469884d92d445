package androidx.lifecycle;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ShortcutInfo;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;

/** Platform calls kept apart from their callers; each caller checks the API level first. */
public final class PlatformCalls {
    private PlatformCalls() {
    }

    /** API 29: no contrast scrim behind the transparent navigation bar. */
    public static void disableNavigationBarContrast(Window window) {
        window.setNavigationBarContrastEnforced(false);
    }

    /** API 29: the system may not darken the WebView. */
    public static void disallowForceDark(WebView webView) {
        webView.setForceDarkAllowed(false);
    }

    /** API 29: the WebView renders pages without forced dark. */
    public static void setForceDarkOff(WebSettings settings) {
        settings.setForceDark(WebSettings.FORCE_DARK_OFF);
    }

    /** API 30: a conversation shortcut is long-lived. */
    public static ShortcutInfo.Builder setLongLived(ShortcutInfo.Builder builder) {
        return builder.setLongLived(true);
    }

    /** API 29: foreground start with the service's task notification id (1001) and the given type. */
    public static void startForeground(Service service, Notification notification, int type) {
        service.startForeground(1001, notification, type);
    }
}
