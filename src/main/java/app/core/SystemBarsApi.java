/*
 * Static wrappers over WindowInsetsController appearance flags and the activity manager's process
 * exit history.
 */
package app.core;

import android.app.ActivityManager;
import android.view.WindowInsetsController;

import java.util.List;

public abstract class SystemBarsApi {
  public static void clearLightNavigationBars(WindowInsetsController windowInsetsController) {
    // Mask 16 is the light-navigation-bar flag and 8 the light-status-bar flag. A value of 0
    // clears the masked flag, and a value equal to the mask sets it.
    windowInsetsController.setSystemBarsAppearance(0, 16);
  }

  public static List getExitReasons(ActivityManager activityManager, String packageName) {
    // Pid 0 asks for every process of the package, limited to the five most recent records.
    return activityManager.getHistoricalProcessExitReasons(packageName, 0, 5);
  }

  public static void setLightNavigationBars(WindowInsetsController windowInsetsController) {
    windowInsetsController.setSystemBarsAppearance(16, 16);
  }

  public static void setLightStatusBars(WindowInsetsController windowInsetsController) {
    windowInsetsController.setSystemBarsAppearance(8, 8);
  }

  public static void clearLightStatusBars(WindowInsetsController windowInsetsController) {
    windowInsetsController.setSystemBarsAppearance(0, 8);
  }
}
