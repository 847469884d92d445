package insets;

import android.os.Build;
import android.view.View;
import android.view.Window;

import app.core.ThemeUtils;

/** Light or dark system-bar icons through the decor view's UI flags (before API 30). */
public final class InsetsControllerLegacy extends ThemeUtils {
    public final Window window;

    public InsetsControllerLegacy(Window window) {
        this.window = window;
    }

    @Override
    public void setLightStatusBars(boolean light) {
        setFlag(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, light);
    }

    /** Light navigation bar icons exist from API 26. */
    @Override
    public void setLightNavigationBars(boolean light) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) setFlag(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR, light);
    }

    private void setFlag(int flag, boolean on) {
        View decor = window.getDecorView();
        int flags = decor.getSystemUiVisibility();
        decor.setSystemUiVisibility(on ? flags | flag : flags & ~flag);
    }
}
