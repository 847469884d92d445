package app.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/**
 * Theme and preference helpers shared by the activity, the dialogs and the notifications, and the
 * base type of the system-bar controllers (InsetsControllerApi30, InsetsControllerLegacy), which
 * make the status and navigation bar icons dark or light.
 */
public abstract class ThemeUtils {
    /** Name of the preferences that hold the app's settings ("directory" and the server settings). */
    public static final String SETTINGS = "app-settings";

    public abstract void setLightStatusBars(boolean light);

    public abstract void setLightNavigationBars(boolean light);

    /** The appearance the page stored: "light", "dark" or "system" (default). */
    public static String storedPreference(Context context) {
        return context.getSharedPreferences("appearance", Context.MODE_PRIVATE).getString("preference", "system");
    }

    /** Any value other than "light" or "dark" means following the system. */
    public static String normalizePreference(String preference) {
        if ("light".equals(preference) || "dark".equals(preference)) return preference;
        return "system";
    }

    public static boolean isNightMode(int uiMode) {
        return (uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Whether the colour "rgb(r, g, b)" is dark by its relative luminance; the fallback answers
     * when the text can't be read.
     */
    public static boolean isDarkColor(boolean fallback, String color) {
        try {
            int c = parseRgb(color);
            double luminance = 0.2126 * Color.red(c) + 0.7152 * Color.green(c) + 0.0722 * Color.blue(c);
            return luminance < 128.0;
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    /** Parses "rgb(r, g, b)" into an opaque colour; throws IllegalArgumentException on other text. */
    public static int parseRgb(String color) {
        String s = color == null ? "" : color.trim();
        if (!s.startsWith("rgb(") || !s.endsWith(")")) throw new IllegalArgumentException("not rgb()");
        String[] parts = s.substring(4, s.length() - 1).split(",");
        if (parts.length != 3) throw new IllegalArgumentException("not rgb()");
        int[] v = new int[3];
        for (int i = 0; i < 3; i++) {
            v[i] = Math.max(0, Math.min(255, Integer.parseInt(parts[i].trim())));
        }
        return Color.rgb(v[0], v[1], v[2]);
    }

    /** The stored preference, or the system night mode when it follows the system. */
    public static boolean isDark(Context context) {
        String preference = normalizePreference(storedPreference(context));
        if ("dark".equals(preference)) return true;
        if ("light".equals(preference)) return false;
        return isNightMode(context.getResources().getConfiguration().uiMode);
    }

    public static ContextThemeWrapper themedContext(Context context) {
        return new ContextThemeWrapper(context, isDark(context)
                ? android.R.style.Theme_Material_NoActionBar
                : android.R.style.Theme_Material_Light_NoActionBar);
    }

    /** The page background before the page supplies its own colour. */
    public static int backgroundColor(Context context) {
        return isDark(context) ? Color.parseColor("#151517") : Color.WHITE;
    }

    /** Referral data handed over by an install link ("invite"). */
    public static SharedPreferences referralPrefs(Context context) {
        return context.getSharedPreferences("referral", Context.MODE_PRIVATE);
    }

    /** The app's settings, see {@link #SETTINGS}. */
    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
    }

    /** Key of one WebView build on one OS level, for the software-render fallback. */
    public static String versionKey(int sdkInt, String versionName) {
        return sdkInt + "|" + (versionName == null ? "" : versionName);
    }

    /** The fallback for a blank text, else the text trimmed and cut to max characters. */
    public static String clampText(int max, String text, String fallback) {
        if (text == null || text.trim().isEmpty()) return fallback;
        String trimmed = text.trim();
        return trimmed.length() > max ? trimmed.substring(0, max) : trimmed;
    }
}
