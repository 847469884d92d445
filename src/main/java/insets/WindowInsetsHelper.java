package insets;

import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

import n.c_2;
import n.w_2;

public final class WindowInsetsHelper {
    private WindowInsetsHelper() {
    }

    /** Installs the listener on the view; insets it consumes (w_2.b) reach no child. */
    public static void setInsetsListener(View view, c_2 listener) {
        view.setOnApplyWindowInsetsListener((v, insets) -> {
            w_2 result = listener.a(v, new w_2(insets));
            if (result != w_2.b) return result.a.insets;
            return Build.VERSION.SDK_INT >= 30 ? WindowInsets.CONSUMED : insets.consumeSystemWindowInsets();
        });
    }
}
