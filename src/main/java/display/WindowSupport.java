/*
 * Lets a window's content draw behind the status and navigation bars, using the API 30 call or, on
 * older levels, the decor view's layout flags.
 */
package display;

import android.os.Build;
import android.view.View;
import android.view.Window;

public final class WindowSupport {
    private WindowSupport() {
    }

    /** Lays the window's content out behind the system bars (edge to edge). */
    public static void prepareEdgeToEdge(Window window) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false);
        } else {
            View decor = window.getDecorView();
            // OR-ing keeps any flags already set; these layout flags place content under both bars
            // without hiding them.
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }
}
