package app.compat;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Render-mode and WebView-version rules shared by the render decision, telemetry and watchdogs. */
public final class RenderModes {
    private static final Pattern CHROME = Pattern.compile("Chrome/(\\d+)");
    private static final Pattern LEADING = Pattern.compile("^\\s*(\\d+)");

    private RenderModes() {
    }

    /** "auto", "hardware" or "software"; anything else, null included, is "auto". */
    public static String normalizeRenderMode(String mode) {
        String m = mode == null ? "" : mode.trim().toLowerCase(Locale.ROOT);
        return "hardware".equals(m) || "software".equals(m) ? m : "auto";
    }

    /**
     * The Chromium major version: "Chrome/NNN" in the user agent, else the leading number of the
     * package's version name, else 0.
     */
    public static int parseMajorVersion(String packageName, String userAgent, String versionName) {
        Matcher m = userAgent == null ? null : CHROME.matcher(userAgent);
        if (m == null || !m.find()) {
            m = versionName == null ? null : LEADING.matcher(versionName);
            if (m == null || !m.find()) return 0;
        }
        try {
            return Integer.parseInt(m.group(1));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
