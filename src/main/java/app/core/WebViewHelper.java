/*
 * Static helpers around the app's WebView: creating and destroying it, setting layer type and dark
 * mode, reporting feature support and memory, opening links in another app, and choosing software
 * or hardware rendering. Most helpers catch Throwable and return a default, so a failing WebView
 * provider does not surface errors to callers. Render mode selection combines a stored user
 * choice, a time-limited software fallback kept in the "webview-compat" preferences, and device
 * checks. recordSoftwareFallback starts a fallback, isSoftwareFallbackActive reads and expires it,
 * and resetSoftwareFallback counts crashes and clears it; the keys are prefixed per dataSuffix so
 * each profile keeps its own state.
 */
package app.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.InvocationTargetException;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import land.deepseek.app.MainActivity;

import org.json.JSONObject;

import app.compat.RenderModes;

import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;
import androidx.webkit.WebViewRenderProcessClient;

public abstract class WebViewHelper {
    /**
     * A single shared worker thread, so tasks submitted here run one at a time in submission
     * order.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(2));

    /**
     * Returns null instead of throwing when the WebView cannot be constructed; the context string
     * labels the failure sent to DiagnosticLogger when an instance is present.
     */
    public static WebView createWebView(ContextThemeWrapper themedContext, String context) {
        try {
            return new WebView(themedContext);
        } catch (Throwable error) {
            String errorStr = context;
            DiagnosticLogger telemetryReporter = DiagnosticLogger.instance;
            if (telemetryReporter != null) {
                telemetryReporter.onWebViewInitError(errorStr, error);
            }

            return null;
        }
    }

    /**
     * Does nothing when the renderer client feature is unsupported; passing null removes any
     * client already set.
     */
    public static void applyRendererClient(WebView webView, WebViewRenderProcessClient client) {
        try {
            if (webView != null &&
                    WebViewFeature.isFeatureSupported(WebViewFeature.WEB_VIEW_RENDERER_CLIENT_BASIC_USAGE)) {
                WebViewCompat.setWebViewRenderProcessClient(webView, client);
            }
        } catch (Throwable e) {
            // Ignore
        }
    }

    /**
     * Each teardown step sits in its own try so one failure does not skip the rest; the view is
     * detached from its parent before destroy, and its clients are cleared or replaced with a
     * plain WebViewClient so callbacks stop reaching app code.
     */
    public static void destroyWebView(WebView view) {
        if (view == null) return;
        try {
            view.stopLoading();
        } catch (Throwable t) { /* ignore */ }
        try {
            view.onPause();
        } catch (Throwable t) { /* ignore */ }
        try {
            android.view.ViewParent parent = view.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(view);
            }
        } catch (Throwable t) { /* ignore */ }

        applyRendererClient(view, null);
        try { view.setWebChromeClient(null); } catch (Throwable t) {}
        try { view.setDownloadListener(null); } catch (Throwable t) {}
        try { view.setWebViewClient(new WebViewClient()); } catch (Throwable t) {}
        try { view.removeAllViews(); } catch (Throwable t) {}
        try { view.destroy(); } catch (Throwable t) {}
    }

    /**
     * A software layer is set when asked; otherwise the layer type is reset to none only when it
     * is not none already.
     */
    public static void applyLayerType(WebView view, boolean software) {
        if (view == null) return;
        try {
            if (software) {
                view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            } else if (view.getLayerType() != View.LAYER_TYPE_NONE) {
                view.setLayerType(View.LAYER_TYPE_NONE, null);
            }
        } catch (Throwable t) { /* ignore */ }
    }

    /**
     * Algorithmic darkening is preferred; on WebViews without it, force dark is only switched off
     * when dark is false and is left untouched when dark is true.
     */
    public static void applyDarkMode(WebSettings s, boolean dark) {
        if (s == null) return;
        try {
            if (WebViewFeature.isFeatureSupported(WebViewFeature.ALGORITHMIC_DARKENING)) {
                WebSettingsCompat.setAlgorithmicDarkeningAllowed(s, dark);
            } else if (!dark && WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
                WebSettingsCompat.setForceDark(s, WebSettingsCompat.FORCE_DARK_OFF);
            }
        } catch (Throwable t) { /* ignore */ }
    }

    /**
     * An empty name, or any exception from the feature check, counts as unsupported.
     */
    public static boolean isFeatureEnabled(String name) {
        if (name.isEmpty()) return false;
        try {
            return WebViewFeature.isFeatureSupported(name);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * A null context or unreadable preferences give "auto"; stored values pass through
     * normalizeRenderMode.
     */
    public static String getUserRenderMode(Context context) {
        if (context == null) return "auto";
        try {
            return RenderModes.normalizeRenderMode(context.getApplicationContext().getSharedPreferences("webview-compat", Context.MODE_PRIVATE).getString("user_render_mode", "auto"));
        } catch (Throwable t) { return "auto"; }
    }

    /**
     * "auto" is saved as a missing key, which the getter's default turns back into "auto"; the
     * normalized mode is returned even if saving fails.
     */
    public static String setUserRenderMode(Context context, String mode) {
        String safe = RenderModes.normalizeRenderMode(mode);
        try {
            SharedPreferences.Editor editor = context.getApplicationContext().getSharedPreferences("webview-compat", Context.MODE_PRIVATE).edit();
            if ("auto".equals(safe)) editor.remove("user_render_mode");
            else editor.putString("user_render_mode", safe);
            editor.apply();
        } catch (Throwable ignored) {}
        return safe;
    }

    /**
     * Prefers the live WebView's user agent, then the platform default, and finally an empty
     * string.
     */
    public static String getUserAgent(MainActivity activity, WebView webView) {
        if (webView != null) {
            try {
                String ua = webView.getSettings().getUserAgentString();
                if (ua != null && !ua.isEmpty()) return ua;
            } catch (Throwable ignored) {}
        }
        if (activity != null) {
            try {
                String ua = WebSettings.getDefaultUserAgent((android.content.Context) activity);
                if (ua != null) return ua;
            } catch (Throwable ignored) {}
        }
        return "";
    }

    /**
     * Limits the intent to packageName when one is given; returns false when starting the activity
     * throws, for example when no app handles the link.
     */
    public static boolean openInBrowser(Activity activity, String url, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
        if (packageName != null && !packageName.isEmpty()) intent.setPackage(packageName);
        try { activity.startActivity(intent); return true; } catch (RuntimeException e) { return false; }
    }

    /**
     * Precedence: a user choice of "software" or "hardware" wins, then an active crash fallback
     * forces software, then WebView majors below 100 on some OEM brands get software. A vivo
     * device with major 95 gives "legacy_oem" with software; the same device with major 0 on API
     * 33 gives "hardware". packageName must not be null.
     */
    public static RenderModeDecision selectRenderMode(Context context, String dataSuffix, String packageName, String versionName, String userAgent) {
        if (versionName == null) versionName = "";
        // A missing package name or version is filled in from the installed WebView package;
        // PendingRequest carries the name in entry and the version in owner.
        if ((packageName.isEmpty() || versionName.isEmpty()) && context != null) {
            PendingRequest info = getWebViewPackageInfo(context);
            if (packageName.isEmpty()) packageName = (String) info.entry;
            if (versionName.isEmpty()) versionName = (String) info.owner;
        }
        // This runs before the user mode is checked, so an expired fallback is still cleaned up
        // when the user has chosen a mode.
        boolean activeFallback = isSoftwareFallbackActive(context, dataSuffix, versionName);
        String mode = getUserRenderMode(context);
        String deviceManufacturer = Build.MANUFACTURER, deviceBrand = Build.BRAND;
        int sdkInt = Build.VERSION.SDK_INT, majorVersion = RenderModes.parseMajorVersion(packageName, userAgent, versionName);
        mode = RenderModes.normalizeRenderMode(mode);
        if ("software".equals(mode)) return new RenderModeDecision(majorVersion, "user_software", true);
        if ("hardware".equals(mode)) return new RenderModeDecision(majorVersion, "user_hardware", false);
        if (activeFallback) return new RenderModeDecision(majorVersion, "runtime_crash_fallback", true);
        if (majorVersion < 100) {
            // Manufacturer and brand are joined and lowercased, so a match in either field counts.
            String brandStr = ((deviceManufacturer != null ? deviceManufacturer : "") + " " + (deviceBrand != null ? deviceBrand : "")).toLowerCase(Locale.ROOT);
            if ((brandStr.contains("honor") || brandStr.contains("hihonor") || brandStr.contains("vivo") || brandStr.contains("iqoo")) && (majorVersion > 0 || sdkInt <= Build.VERSION_CODES.S_V2))
                return new RenderModeDecision(majorVersion, "legacy_oem", true);
        }
        return new RenderModeDecision(majorVersion, "hardware", false);
    }

    /**
     * Reports each listed WebViewFeature by its own name as a boolean; a failing check reports
     * false.
     */
    public static JSONObject featureFlagsJson() {
        JSONObject json = new JSONObject();
        putFeatureFlag(json, "MULTI_PROCESS", "MULTI_PROCESS"); putFeatureFlag(json, "WEB_MESSAGE_LISTENER", "WEB_MESSAGE_LISTENER");
        putFeatureFlag(json, "DOCUMENT_START_SCRIPT", "DOCUMENT_START_SCRIPT"); putFeatureFlag(json, "PROXY_OVERRIDE", "PROXY_OVERRIDE");
        putFeatureFlag(json, "WEB_VIEW_RENDERER_CLIENT_BASIC_USAGE", "WEB_VIEW_RENDERER_CLIENT_BASIC_USAGE"); putFeatureFlag(json, "WEB_VIEW_RENDERER_TERMINATE", "WEB_VIEW_RENDERER_TERMINATE");
        putFeatureFlag(json, "VISUAL_STATE_CALLBACK", "VISUAL_STATE_CALLBACK"); putFeatureFlag(json, "ALGORITHMIC_DARKENING", "ALGORITHMIC_DARKENING");
        putFeatureFlag(json, "FORCE_DARK", "FORCE_DARK"); putFeatureFlag(json, "SAVE_STATE", "SAVE_STATE");
        return json;
    }

    public static void putFeatureFlag(JSONObject json, String key, String flagName) {
        try { json.put(key, isFeatureEnabled(flagName)); } catch (Throwable ignored) {}
    }

    /**
     * Values are in KiB; if any call throws, the fields already added are still returned.
     */
    public static JSONObject memoryStatsJson() {
        JSONObject stats = new JSONObject();
        try {
            Runtime runtime = Runtime.getRuntime();
            stats.put("javaHeapUsedKb", Math.max(0L, runtime.totalMemory() - runtime.freeMemory()) / 1024L);
            stats.put("javaHeapMaxKb", runtime.maxMemory() / 1024L);
            stats.put("nativeHeapAllocatedKb", Math.max(0L, android.os.Debug.getNativeHeapAllocatedSize()) / 1024L);
            android.os.Debug.MemoryInfo memInfo = new android.os.Debug.MemoryInfo();
            android.os.Debug.getMemoryInfo(memInfo);
            stats.put("pssTotalKb", Math.max(0, memInfo.getTotalPss()));
        } catch (Throwable ignored) {}
        return stats;
    }

    /**
     * Tries the public current-package API, then WebViewUpdateService through reflection, then the
     * public API once more even without a context. Name and version pass through
     * sanitizeIdentifier with limits 80 and 48; empty strings are returned when nothing is found.
     */
    public static PendingRequest getWebViewPackageInfo(Context context) {
        try {
            PackageInfo packageInfo = null;
            if (context != null) {
                packageInfo = WebView.getCurrentWebViewPackage();
                if (packageInfo == null) {
                    // Fall back to the hidden update service when the public API returns nothing.
                    try {
                        Class<?> updateClass = Class.forName("android.webkit.WebViewUpdateService");
                        String packageName = (String) updateClass.getMethod("getCurrentWebViewPackageName").invoke(null);
                        if (packageName != null) {
                            packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
                        }
                    } catch (ClassNotFoundException | IllegalAccessException | InvocationTargetException |
                             NoSuchMethodException | PackageManager.NameNotFoundException ignored) {
                    }
                }
            }
            if (packageInfo == null) {
                packageInfo = WebView.getCurrentWebViewPackage();
            }
            if (packageInfo != null) {
                return new PendingRequest(1, LogSanitizer.sanitizeIdentifier(80,
                        packageInfo.packageName), LogSanitizer.sanitizeIdentifier(48, packageInfo.versionName));
            }
        } catch (Throwable ignored) {}
        return new PendingRequest(1, "", "");
    }

    /**
     * "main" and an empty suffix share the unprefixed keys; "work" with "software_fallback_ts"
     * gives "work_software_fallback_ts".
     */
    public static String prefixedKey(String dataSuffix, String suffix) {
        return dataSuffix.isEmpty() || "main".equals(dataSuffix) ? suffix : dataSuffix + "_" + suffix;
    }

    /**
     * Returns true only while a recorded fallback is still valid; a stale one is deleted as it is
     * read.
     */
    public static boolean isSoftwareFallbackActive(Context context, String dataSuffix, String versionName) {
        if (context == null) return false;
        try {
            SharedPreferences preferences = context.getApplicationContext().getSharedPreferences("webview-compat", Context.MODE_PRIVATE);
            String fallbackVersionKey = prefixedKey(dataSuffix, "software_fallback_version_key");
            String fallbackTimestampKey = prefixedKey(dataSuffix, "software_fallback_ts");
            String fallbackSwCrashCountKey = prefixedKey(dataSuffix, "software_fallback_sw_crashes");
            String storedVersion = preferences.getString(fallbackVersionKey, "");
            if (!storedVersion.isEmpty()) {
                long timestamp = preferences.getLong(fallbackTimestampKey, 0L);
                int swCrashCount  = preferences.getInt(fallbackSwCrashCountKey,  0);
                int sdkInt  = Build.VERSION.SDK_INT;
                String currentKey = ThemeUtils.versionKey(sdkInt, versionName);
                long now = System.currentTimeMillis();
                // Stale when the key from SDK level and WebView version has changed, the crash
                // counter is at least 2, the timestamp is missing, the clock is behind it, or 7
                // days (604800000 ms) have passed. Recorded at t and checked at t plus 8 days, it
                // is stale.
                boolean stale = !storedVersion.equals(currentKey)
                        || swCrashCount  >= 2 || timestamp <= 0L
                        || now < timestamp
                        || now - timestamp >= 7L * 24L * 60L * 60L * 1000L;
                boolean active = !stale;
                // Removing all three keys makes later checks return false straight away, until a
                // new fallback is recorded.
                if (!active) preferences.edit().remove(fallbackVersionKey)
                        .remove(fallbackTimestampKey)
                        .remove(fallbackSwCrashCountKey).apply();
                return active;
            }
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * Starts a new fallback window holding the current version key, the current time and a crash
     * counter of zero.
     */
    public static void recordSoftwareFallback(Context context, String dataSuffix, String versionName) {
        if (context == null) return;
        try {
            SharedPreferences.Editor editor = context.getApplicationContext().getSharedPreferences("webview-compat", Context.MODE_PRIVATE).edit();
            editor.putString(prefixedKey(dataSuffix, "software_fallback_version_key"), ThemeUtils.versionKey(Build.VERSION.SDK_INT, versionName))
                .putLong(prefixedKey(dataSuffix, "software_fallback_ts"), System.currentTimeMillis())
                .putInt(prefixedKey(dataSuffix, "software_fallback_sw_crashes"), 0).apply();
        } catch (Throwable ignored) {}
    }

    /**
     * With rendererCrashed true, clears the fallback and returns true. Otherwise it acts only when
     * the stored key matches the current version: the first call stores a counter of 1 and returns
     * false, the second reaches 2, clears the fallback and returns true.
     */
    public static boolean resetSoftwareFallback(Context context, String dataSuffix, String versionName, boolean rendererCrashed) {
        if (context == null) return false;
        try {
            SharedPreferences preferences = context.getApplicationContext().getSharedPreferences("webview-compat", Context.MODE_PRIVATE);
            String fallbackVersionKey = prefixedKey(dataSuffix, "software_fallback_version_key");
            String fallbackTimestampKey = prefixedKey(dataSuffix, "software_fallback_ts");
            String fallbackSwCrashCountKey = prefixedKey(dataSuffix, "software_fallback_sw_crashes");
            String storedVersion = preferences.getString(fallbackVersionKey, "");
            if (!rendererCrashed) {
                int sdkInt = Build.VERSION.SDK_INT;
                if (storedVersion == null || storedVersion.isEmpty() || !storedVersion.equals(ThemeUtils.versionKey(sdkInt, versionName))) return false;
            }
            int swCrashCount = preferences.getInt(fallbackSwCrashCountKey, 0) + 1;
            if (rendererCrashed || swCrashCount >= 2) {
                preferences.edit().remove(fallbackVersionKey)
                    .remove(fallbackTimestampKey)
                    .remove(fallbackSwCrashCountKey).apply();
                return true;
            }
            preferences.edit().putInt(fallbackSwCrashCountKey, swCrashCount).apply();
        } catch (Throwable ignored) {}
        return false;
    }
}
