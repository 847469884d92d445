/*
 * Adapts an androidx insets listener to a platform View, wrapping the insets in WindowInsetsCompat
 * on the way in and turning the listener's result back into platform insets.
 */
package insets;

import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

public final class WindowInsetsHelper {
    private WindowInsetsHelper() {
    }

    /**
     * Installs the listener on the view; insets it consumes (WindowInsetsCompat.CONSUMED) reach no
     * child.
     */
    public static void setInsetsListener(View view, OnApplyWindowInsetsListener listener) {
        view.setOnApplyWindowInsetsListener((v, insets) -> {
            WindowInsetsCompat result = listener.onApplyWindowInsets(v, WindowInsetsCompat.toWindowInsetsCompat(insets));
            if (result != WindowInsetsCompat.CONSUMED) return result.toWindowInsets();
            // The check is by identity, so only the CONSUMED constant itself takes this path.
            // WindowInsets.CONSUMED exists only from API 30, so older levels consume the
            // system-window part of the incoming insets instead.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? WindowInsets.CONSUMED : insets.consumeSystemWindowInsets();
        });
    }
}
