/*
 * Switches the light-bar appearance of the status and navigation bars through SystemBarsApi on the
 * window's WindowInsetsController, which is fetched again on every call.
 */
package insets;

import android.view.Window;
import android.view.WindowInsetsController;

import app.core.SystemBarsApi;
import app.core.ThemeUtils;

/** Light or dark system-bar icons through the window's insets controller (API 30+). */
public final class InsetsControllerApi30 extends ThemeUtils {
    public final Window window;

    public InsetsControllerApi30(Window window) {
        this.window = window;
    }

    @Override
    public void setLightStatusBars(boolean light) {
        WindowInsetsController controller = window.getInsetsController();
        // When the window has no insets controller, the request is dropped and not retried later.
        if (controller == null) return;
        if (light) SystemBarsApi.setLightStatusBars(controller);
        else SystemBarsApi.clearLightStatusBars(controller);
    }

    @Override
    public void setLightNavigationBars(boolean light) {
        WindowInsetsController controller = window.getInsetsController();
        if (controller == null) return;
        if (light) SystemBarsApi.setLightNavigationBars(controller);
        else SystemBarsApi.clearLightNavigationBars(controller);
    }
}
