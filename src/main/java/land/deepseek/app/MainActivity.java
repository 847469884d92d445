/*
 * Hosts the chat web app in a single WebView and acts as the native side of its bridge. Setup
 * creates and configures the WebView, picks hardware or software rendering, injects the
 * document-start scripts and registers the message channels. Page messages then arrive in
 * handleWebMessage, handleNotifyMessage and handleNativeRequest, which reply through the supplied
 * consumers. Lifecycle callbacks pause and resume the WebView, defer reloads while the activity is
 * not resumed, and run a blank-screen watchdog until the page reports ready. Theme, viewport
 * width, pending routes and background-task state are kept in fields and pushed into the page as
 * JavaScript.
 */
package land.deepseek.app;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.lifecycle.PlatformCalls;

import androidx.activity.result.ActivityResultLauncher;

import androidx.activity.result.contract.ActivityResultContract;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import app.core.ActionClickListener;
import app.core.ActionConsumer;
import app.core.ActivityConsumer;
import app.core.ActivityEventHandler;
import app.core.ActivityFlagSupplier;
import app.core.ApkChannelReader;
import app.core.ApkCopyTask;
import app.core.WebViewProxy;
import app.core.UpdateManager;
import app.core.BackPressHandler;
import app.core.BlankScreenWatchdog;
import app.core.BundledShell;
import app.core.ChannelBridge;
import app.core.ChatBridge;
import app.core.ChromeClient;
import app.core.Breadcrumb;
import app.core.DiagnosticCopyListener;
import app.core.DownloadExporter;
import app.core.DownloadStartListener;
import app.core.ExitInfoReporter;
import app.core.HistoryImportState;
import app.core.IconOption;
import app.core.DohClient;
import app.core.LogSanitizer;
import app.core.LayoutChangeListener;
import app.core.RenderModeDecision;
import app.core.MainActivityConsumer;
import app.core.MainActivityTaskRunner;
import app.core.NetworkWatcher;
import app.core.NotificationHelper;
import app.core.PageWebViewClient;
import app.core.TaskRunnable;
import app.core.TaskState;
import app.core.PendingRequest;
import app.core.PhoneLoginDialog;
import app.core.PlatformApiHelper;
import app.core.RateWindow;
import app.core.ReadAloudItem;
import app.core.ScreenCaptureListener;
import app.core.ChatTask;
import app.core.DiagnosticLogger;
import app.core.ThemeUtils;
import app.core.UpdateTaskRunner;
import app.core.UrlLoadTask;
import app.core.WebProbeTask;
import app.core.WebViewHelper;
import app.core.WebViewRenderWatchdog;

import display.WindowSupport;

import insets.InsetsControllerApi30;
import insets.InsetsControllerLegacy;
import insets.WindowInsetsHelper;

import land.deepseek.app.beta.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.webkit.ScriptHandler;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

public final class MainActivity extends ComponentActivity {
    /**
     * Static and volatile, so every instance reuses the asset text once one instance has read it;
     * setupWebView fills this on first use.
     */
    public static volatile String cachedNativeScript;
    /**
     * Same caching as cachedNativeScript, for the viewport asset that buildNativeScript appends
     * after the metadata prefix.
     */
    public static volatile String cachedViewportScript;
    /**
     * Delay before setTaskState hands a chat-only task to BackgroundTaskService while the activity
     * is resumed, giving the page time to finish before a service starts.
     */
    private static final long SERVICE_START_DELAY_MS = 1800L;
    public FrameLayout rootLayout;
    public WebView webView;
    public PendingRequest pendingRoute;
    public String pendingAction;
    /**
     * Set only by the page's "page-ready" message and cleared by setupWebView for each new
     * WebView; it gates route dispatch and the launch watchdog.
     */
    public boolean pageReady;
    public String nativeScript;
    public String viewportScript;
    /**
     * Width in dp of the last document-start script; -1 means none is registered yet, so the next
     * refreshNativeScript call always counts as a change.
     */
    public int lastWidthDp = -1;
    /**
     * uiMode seen by the last applyTheme; -1 means none yet, and applyTheme then applies no
     * transition.
     */
    public int lastUiMode = -1;
    public boolean darkTheme;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public String nativeRootPath = "/";
    public String nativeStartPath = "/";
    /**
     * Request id owed a notification-status reply; -1 means no reply is pending.
     */
    public long pendingRequestId = -1L;
    /**
     * Reply target for the notification permission prompt; an older one is answered before it is
     * replaced, so no page request is left without a reply.
     */
    public Consumer notificationCallback;
    public boolean resumed;
    public long pageReadyAt;
    public boolean webViewPaused;

    /**
     * Set by showError when canRetry is true; it stops the launch watchdog from being scheduled
     * over an error screen.
     */
    public boolean connectionFailed;

    /**
     * Retry guard: the reconnect button sets it, so a second tap cannot start another retry; an
     * error screen, a page start or the retry's own load clears it.
     */
    public boolean errorDismissed;

    /** Per-load flags, cleared when a page starts. */
    public boolean pageCommitted;
    public boolean firstContentShown;

    /** The chat app's start page, without the referral and invite parameters. */
    public static final String HOME_URL = "https://web.nimbus.example/beta/index.html";

    public boolean nativeScriptRegistered;

    public boolean softwareRender;

    public volatile boolean bundledWebHit;

    /**
     * True while a blank-screen retry runs in software mode; resolveRenderMode forces software
     * while it holds, and a later page-ready makes that choice persistent.
     */
    public boolean blankRetry;
    /**
     * Picks the short 1500 ms grace in onResume when the watchdog is re-armed; setupWebView clears
     * it.
     */
    public boolean resetAfterResume;
    /**
     * Set when a pause cancels a pending watchdog before the page was ready, so onResume re-arms
     * it.
     */
    public boolean resetOnResume;
    /**
     * Label of the last render-mode decision, reported in diagnostics.
     */
    public String renderReason = "hardware";

    /**
     * Chromium major version from the render-mode decision; -1 until setupWebView runs.
     * showConnectionError treats values from 1 to 79 as an old WebView.
     */
    public int chromiumMajor = -1;

    /**
     * Kept in fields so createSplashView can rebuild the error screen with the same text after a
     * theme change.
     */
    public String errorTitle = "暂时无法连接 Nimbus Chat";
    public String errorMessage = "请检查网络后重试";
    public ValueCallback fileChooserCallback;
    public PermissionRequest permissionRequest;
    public Dialog dialog;
    public BlankScreenWatchdog pendingReset;
    /**
     * True when the start page went through the shell-reset URL; read into diagnostics.
     */
    public boolean launchResetScheduled;

    /**
     * Delayed WebView reload task; whatever schedules a new one removes the old one first, so at
     * most one is queued.
     */
    public UrlLoadTask pendingRetry;
    public String pendingUrl;
    /**
     * pendingRestart and pendingUrl hold a loadPage request made while the activity was not
     * resumed; onResume replays it.
     */
    public boolean pendingRestart;
    /**
     * When true, the next page-ready hides the splash; showError clears it so an error screen
     * stays visible.
     */
    public boolean splashHidePending;
    public ApkCopyTask pendingCheck;
    public boolean pendingCheckActive;

    public ScriptHandler userScriptHandle;

    public ChannelBridge legacyBridge;

    public ChatBridge chatBridge;

    public boolean invitedLaunch;

    public boolean showUpdateWebViewButton;
    public boolean showBrowserButton;

    public MainActivityTaskRunner pendingServiceStart;
    public long startTimeMillis;
    public BundledShell bundledShell;
    /**
     * Starts as TaskState.EMPTY and is replaced only through setTaskState, which also keeps the
     * network callback and the background service in step.
     */
    public TaskState taskStateValue = TaskState.EMPTY;

    public DownloadExporter downloadExporter;
    public UpdateManager updateManager;

    public NetworkWatcher networkCallback;
    /**
     * Handle of the default network when the callback was registered; 0 when there was none or the
     * callback is not registered.
     */
    public long networkHandle;

    public String themeColor;

    public PhoneLoginDialog phoneLoginDialog;

    public LinearLayout splashLayout;
    public TextView errorTitleView;
    public TextView errorMessageView;
    public Button updateWebViewButton;
    public Button browserButton;

    public String lastUrl;

    public int blankRetryCount;

    public final RateWindow renderGoneWindow = new RateWindow();

    /**
     * Time of the last click accepted by shouldProceedNow, in elapsedRealtime milliseconds.
     */
    public long lastClickMillis;

    public ScreenCaptureListener screenCaptureCallback;
    public final ActivityResultLauncher fileChooserLauncher = registerForActivityResult(new ActivityResultContract(1), new ActivityEventHandler(1, this));

    public final ActivityResultLauncher microphonePermissionLauncher = registerForActivityResult(new ActivityResultContract(0), new ActivityEventHandler(2, this));

    public final ActivityResultLauncher exportDocumentLauncher = registerForActivityResult(new ActivityResultContract(1), new ActivityEventHandler(3, this));
    public final ActivityResultLauncher postNotificationsLauncher = registerForActivityResult(new ActivityResultContract(0), new ActivityEventHandler(4, this));

    /**
     * Validates an avatar object from the page and returns null for anything not accepted. An
     * "image" kind needs a data URL of at most 98304 characters (96 KiB) whose first 32
     * characters, lowercased, begin with a PNG, JPEG or WebP base64 prefix. A "preset" kind needs
     * a name in IconOption.ICON_KEYS. Its colour must be '#' plus six hex digits or the
     * default is used: "#ab12cd" becomes "#AB12CD", while "#GG0000" or "ab12cd" falls back to
     * "#4D6BFE".
     */
    public static IconOption parseAvatar(JSONObject avatar) {
        if (avatar == null) return null;
        String kind = avatar.optString("kind", "");
        String dataUrl = avatar.optString("dataUrl", "");
        String preset = avatar.optString("preset", "");
        String color = avatar.optString("color", "");
        if ("image".equals(kind)) {
            if (dataUrl == null || dataUrl.length() > 98304) return null;
            // The prefix check only needs the first 32 characters, which cover the longest
            // accepted prefix, so the possibly large data URL is not lowercased in full.
            String normalizedPrefix = dataUrl.length() >= 32
                    ? dataUrl.substring(0, 32).toLowerCase(Locale.ROOT)
                    : dataUrl.toLowerCase(Locale.ROOT);

            if (normalizedPrefix.startsWith("data:image/png;base64,")
                    || normalizedPrefix.startsWith("data:image/jpeg;base64,")
                    || normalizedPrefix.startsWith("data:image/jpg;base64,")
                    || normalizedPrefix.startsWith("data:image/webp;base64,")) {
                return new IconOption("image", dataUrl, "", "");
            }
            return null;
        }
        if ("preset".equals(kind) && preset != null
                && IconOption.ICON_KEYS.contains(preset)) {
            String normalized = "#4D6BFE";
            if (color != null && color.length() == 7 && color.charAt(0) == '#') {
                boolean valid = true;
                for (int i = 1; i < 7; i++) {
                    char c = color.charAt(i);
                    if (!((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F'))) {
                        valid = false;
                        break;
                    }
                }
                if (valid) {
                    normalized = color.toUpperCase(Locale.ROOT);
                }
            }
            return new IconOption("preset", "", preset, normalized);
        }
        return null;
    }

    /**
     * Tells the page whether the system is dark. If the page has already defined its hook, the
     * hook is called; if not, the value is stored on window for the page to read when it starts.
     * Exceptions stay inside the page.
     */
    public final void applySystemTheme(boolean dark) {
        if (this.webView == null) {
            return;
        }
        String script = "(function(){try{var dark=" + (dark ? "true" : "false") + ";if(typeof window.__landApplySystemTheme==='function')window.__landApplySystemTheme(dark);else window.__landSystemDark=dark;}catch(e){}})()";

        webView.evaluateJavascript(script, null);
    }

    /**
     * True only for chat URLs whose path is exactly "/beta" or starts with "/beta/". "/betatest"
     * is rejected because the second test needs the slash.
     */
    public static boolean isBetaUri(Uri uri) {
        if (!isChatUri(uri)) {
            return false;
        }
        String path = uri.getPath();
        return path != null && (path.equals("/beta") || path.startsWith("/beta/"));
    }

    /**
     * Accepts only https, the one fixed web host, the default port or 443, and no user-info part.
     * So a URL with "user@" before the host, an explicit port 8443 or plain http returns false.
     */
    public static boolean isChatUri(Uri uri) {
        if (!"https".equals(uri.getScheme())) {
            return false;
        }
        Uri web = Uri.parse("https://web.nimbus.example");
        if (!web.getHost().equals(uri.getHost())) {
            return false;
        }
        int port = uri.getPort();
        return (port == -1 || port == 443) && uri.getUserInfo() == null;
    }

    /**
     * An old WebView is one with a known Chromium major below 80 or no PROXY_OVERRIDE support.
     * Only that case gets the longer message plus the update-WebView and open-in-browser buttons.
     * Both cases pass canRetry, so the failure flag is set either way.
     */
    public static void showConnectionError(MainActivity main) {
        if (main.chromiumMajor > 0 && main.chromiumMajor < 80
                || !WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
            main.showError("暂时无法连接 Nimbus Chat", "请检查网络后重试；当前系统 WebView 版本较旧，也可更新 WebView 或在系统浏览器打开。", true, true, true);
        } else {
            main.showError("暂时无法连接 Nimbus Chat", "请检查网络后重试", false, false, true);
        }
    }

    /**
     * Dismissal can throw if the dialog's window is already gone, as happens during teardown, so
     * those two exceptions are swallowed.
     */
    public static void dismissDialog(Dialog dialog) {
        try {
            if (dialog != null && dialog.isShowing()) dialog.dismiss();
        } catch (IllegalArgumentException e) {
        } catch (IllegalStateException e) {
        }
    }

    /**
     * Handles one JSON request from the page and always replies with a JSON string carrying the
     * request's "id". Failures, including a missing id or type, become an "error" field. The
     * render-mode-set case replies early and returns; every other case falls through to the single
     * reply at the end.
     */
    public final void handleNativeRequest(String requestText, Consumer reply) {
        JSONObject response = new JSONObject();
        try {
            JSONObject requestJson = new JSONObject(requestText);
            response.put("id", requestJson.getLong("id"));
            String type = requestJson.getString("type");
            if ("theme".equals(type)) {
                String pref = requestJson.optString("preference");
                // Only the three known values are stored; anything else leaves the stored
                // preference unchanged, but the background below may still be applied.
                if ("light".equals(pref)
                        || "dark".equals(pref)
                        || "system".equals(pref)) {
                    getSharedPreferences("appearance", Context.MODE_PRIVATE).edit().putString("preference", pref).apply();
                }
                boolean dark = requestJson.optBoolean("dark");
                String storedPreference = ThemeUtils.storedPreference(this);

                Configuration config = getResources().getConfiguration();

                // When following the system theme, the page's dark flag is used only if it matches
                // the current night mode. This stops a stale page value from overriding the system
                // appearance.
                if (!"system".equals(ThemeUtils.normalizePreference(storedPreference)) || dark == ThemeUtils.isNightMode(config.uiMode)) {
                    applyBackground(dark, requestJson.optString("color"));
                }
            } else if ("clipboard-write".equals(type)) {
                // Checked explicitly because getString would turn a JSON null into text rather
                // than fail.
                if (!requestJson.has("text") || requestJson.isNull("text")) {
                    throw new IllegalArgumentException("缺少复制内容");
                }
                String text = requestJson.getString("text");
                // Limit of 65536 characters; longer text becomes an error reply and the clipboard
                // is not touched.
                if (text.length() > 65536) {
                    throw new IllegalArgumentException("复制内容过长");
                }
                ClipboardManager manager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                if (manager == null) throw new IllegalStateException("剪贴板不可用");
                manager.setPrimaryClip(ClipData.newPlainText("nimbus_chat", text));
            } else if ("render-mode-get".equals(type)) {
                response.put("mode", WebViewHelper.getUserRenderMode(this));
                response.put("softwareRender", softwareRender);
            } else if ("render-mode-set".equals(type)) {
                String modeValue = WebViewHelper.setUserRenderMode(this, requestJson.optString("mode", "auto"));
                // Any mode other than software clears the stored automatic software-fallback keys,
                // so an explicit choice is not overridden by an earlier fallback.
                if (!"software".equals(modeValue)) {
                    try {
                        getApplicationContext().getSharedPreferences("webview-compat", Context.MODE_PRIVATE).edit()
                                .remove(WebViewHelper.prefixedKey("main", "software_fallback_version_key"))
                                .remove(WebViewHelper.prefixedKey("main", "software_fallback_ts"))
                                .remove(WebViewHelper.prefixedKey("main", "software_fallback_sw_crashes")).apply();
                    } catch (Throwable ignored) {
                    }
                }
                // Resets the blank-retry state before resolveRenderMode, because a running blank
                // retry would otherwise force software again.
                blankRetry = false;
                blankRetryCount = 0;
                resetOnResume = false;
                RenderModeDecision outcome = resolveRenderMode(WebViewHelper.getUserAgent(this, this.webView));
                // A reload is needed only when the resolved outcome differs from what the current
                // WebView uses; choosing "auto" while already in the matching mode just shows a
                // toast.
                boolean needReload = outcome.softwareRender != softwareRender;
                response.put("mode", modeValue);
                response.put("softwareRender", outcome.softwareRender);
                response.put("reloading", needReload);

                DiagnosticLogger telemetryReporter = DiagnosticLogger.instance;
                if (telemetryReporter != null) {
                    telemetryReporter.setMode(modeValue);
                    boolean enabled = outcome.softwareRender;
                    synchronized (telemetryReporter.modeLock) {
                        telemetryReporter.modeOverridden = true;
                        telemetryReporter.softwareRender = enabled;
                    }
                    telemetryReporter.logInfo("webview", "render_mode_set mode=" + modeValue + " sw=" + outcome.softwareRender);
                }
                // The reply is sent before the reload is scheduled, so the page gets its answer
                // while it still exists.
                reply.accept(response.toString());
                if (needReload) {
                    softwareRender = outcome.softwareRender;
                    renderReason = outcome.reason;
                    WebViewHelper.applyLayerType(this.webView, softwareRender);
                    showToast(outcome.softwareRender ? "正在切换至兼容渲染…" : "正在切换至硬件加速…");
                    // Computed before the reload so the reload goes back to the pending or last
                    // chat URL instead of the start page.
                    String targetUrl = resolveStartUrl();

                    // Any earlier reload task is dropped so repeated mode changes end in one
                    // reload, posted 150 ms later to let the reply reach the page first.
                    if (this.pendingRetry != null) {
                        handler.removeCallbacks(this.pendingRetry);
                        this.pendingRetry = null;
                    }
                    UrlLoadTask reloadTask = new UrlLoadTask(
                            this,
                            targetUrl,
                            2
                    );
                    this.pendingRetry = reloadTask;

                    handler.postDelayed(reloadTask, 150L);
                } else {
                    renderReason = outcome.reason;
                    showToast("渲染模式已设为" + ("software".equals(modeValue) ? "兼容渲染"
                            : "hardware".equals(modeValue) ? "强制硬件加速" : "自动模式"));
                }
                // Returns here so the reply above is not sent a second time by the shared line at
                // the end.
                return;
            } else {
                if ("debug-diagnostics".equals(type)) {
                    response.put("diagnostics", buildDiagnostics());
                } else if ("debug-report".equals(type)) {
                    DiagnosticLogger inst = DiagnosticLogger.instance;
                    if (inst == null) {
                        response.put("ok", false);
                        response.put("error", "遥测服务未初始化");
                    } else {
                        String note = requestJson.optString("note", "");
                        String summary = requestJson.optString("summary", "");
                        JSONObject report = inst.runDiagnostic(this.chromiumMajor, note, summary);
                        response.put("ok", report.optBoolean("ok", true));
                        response.put("launchId", report.optString("launchId", ""));
                        response.put("shortLaunchId", report.optString("shortLaunchId", ""));
                        response.put("androidDsnConfigured", report.optBoolean("androidDsnConfigured", false));
                    }
                } else {
                    // Every type not matched above goes to downloadExporter.handleMessage.
                    this.downloadExporter.handleMessage(requestJson);
                }
            }
        } catch (Exception e) {
            try {
                String errMsg = e.getMessage();
                // An exception without a message gets a fixed fallback message so the reply always
                // carries a non-empty error.
                response.put("error", errMsg == null ? "无法保存文件" : errMsg);
            } catch (JSONException ignored) {
            }
        }
        reply.accept(response.toString());
    }

    /**
     * Only the listed schemes are opened, as a browsable VIEW intent; any other scheme, or none,
     * returns without feedback. If no app can handle the link, a toast is shown instead.
     */
    public final void openExternalLink(Uri uri) {
        String scheme = uri.getScheme();
        if (scheme == null || !Arrays.asList("https", "http", "mailto", "tel", "weixin").contains(scheme)) return;
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri)
                    .addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (ActivityNotFoundException e) {
            showToast("未找到可打开此链接的应用");
        }
    }

    /**
     * Opens this package's details screen in system settings; a runtime failure only shows a
     * toast.
     */
    public final void openAppSettings() {
        try {
            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName())));
        } catch (RuntimeException e) {
            showToast("无法打开系统应用设置");
        }
    }

    /**
     * Tries the notification settings screen for this package and falls back to the general app
     * details screen if that fails.
     */
    public final void openNotificationSettings() {
        try {
            startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName()));
        } catch (RuntimeException e) {
            openAppSettings();
        }
    }

    /**
     * Rebuilds the WebView from scratch and loads a chat URL. While the activity is not resumed
     * the request is only recorded, and onResume calls back here. The old WebView's watchdog,
     * delayed check, document-start script, legacy bridge and bridge state are released before it
     * is destroyed.
     */
    public final void loadPage(String targetUrl) {
        if (isDestroyed() || isFinishing()) {
            return;
        }
        if (!this.resumed) {
            pendingRestart = true;
            pendingUrl = targetUrl;
            return;
        }
        pendingRestart = false;
        pendingUrl = null;

        if (this.pendingRetry != null) {
            handler.removeCallbacks(this.pendingRetry);
            this.pendingRetry = null;
        }
        if (webView != null) {
            cancelLaunchReset();
            cancelPendingCheck();
            if (userScriptHandle != null) {
                userScriptHandle.remove();
                userScriptHandle = null;
            }
            if (legacyBridge != null) {
                legacyBridge.closePort();
                legacyBridge = null;
            }
            if (chatBridge != null) {
                chatBridge.reset();
            }
            WebViewHelper.destroyWebView(webView);
            webView = null;
        }
        webViewPaused = false;
        // Keeps the keepAlive flag but clears the chat, import and read-aloud tasks, since the new
        // page has not reported any yet.
        setTaskState(this.taskStateValue.withTasks(this.taskStateValue.keepAlive, null, null, null));
        // If setupWebView fails, it has already shown the error screen, so nothing is loaded.
        if (setupWebView()) {
            this.splashLayout.setVisibility(View.GONE);
            Uri requested = targetUrl == null
                    ? null : Uri.parse(targetUrl);
            // A target outside the beta chat paths is replaced by the start URL, so loadPage never
            // opens another page in the main WebView.
            String finalUrl = requested != null && isBetaUri(requested)
                    ? targetUrl : buildStartUrl();
            if (isBetaUri(Uri.parse(finalUrl))) {
                lastUrl = finalUrl;
            }
            // Checked again because a new WebView does not know the activity is already resumed.
            if (resumed) {
                webView.onResume();
                webViewPaused = false;
            }
            webView.loadUrl(finalUrl);
        }
    }

    /**
     * Picks the reload target in order: the deferred loadPage URL, then the last loaded chat URL,
     * then a fresh start URL. Each must pass isBetaUri.
     */
    public final String resolveStartUrl() {
        if (pendingUrl != null && isBetaUri(Uri.parse(pendingUrl)))
            return pendingUrl;
        if (lastUrl != null && isBetaUri(Uri.parse(lastUrl)))
            return lastUrl;
        return buildStartUrl();
    }

    /**
     * Reports the sniffed WebView package and version to telemetry when either is known, then asks
     * WebViewHelper for the decision. It falls back to telemetry's version when the sniffed one is
     * empty.
     */
    public final RenderModeDecision resolveRenderMode(String userAgent) {
        PendingRequest sniffed = WebViewHelper.getWebViewPackageInfo(this);
        DiagnosticLogger telemetryReporter = DiagnosticLogger.instance;
        if (telemetryReporter != null
                && (!((String) sniffed.entry).isEmpty() || !((String) sniffed.owner).isEmpty())) {
            telemetryReporter.setWebInfo((String) sniffed.entry, (String) sniffed.owner);
        }
        String webViewVersion = !((String) sniffed.owner).isEmpty() ? (String) sniffed.owner : telemetryReporter != null
                ? telemetryReporter.webviewVersion : "";
        RenderModeDecision outcome = WebViewHelper.selectRenderMode(this, "main", (String) sniffed.entry, webViewVersion, userAgent);

        // During a blank-screen retry, a hardware decision is overridden with software; the
        // Chromium major is kept and the reason becomes "blank_retry_software".
        if (blankRetry && !outcome.softwareRender) {
            return new RenderModeDecision(outcome.chromiumMajor, "blank_retry_software", true);
        }
        return outcome;
    }

    /**
     * Download links inside the chat app, or blob URLs from its origin, are handed to the page's
     * save hook. Any other URL goes to openExternalLink, which applies its own scheme filter. Both
     * strings are JSON-quoted, so quotes inside them cannot break the script.
     */
    public final void saveFile(String url, String fileName) {
        if (!isBetaUri(Uri.parse(url)) && !url.startsWith("blob:https://web.nimbus.example/")) {
            openExternalLink(Uri.parse(url));
            return;
        }
        WebView view = this.webView;
        if (view == null) return;
        view.evaluateJavascript(
                "window.__landSaveFile && window.__landSaveFile(" + JSONObject.quote(url) + "," + JSONObject.quote(fileName) + ")", null);
    }

    /**
     * Returns the configuration's screenWidthDp when positive, otherwise the display width divided
     * by density. With 1080 pixels at density 2.75 that is 1080 / 2.75 = 392.7, rounded to 393.
     * Density is clamped to at least 1 and the result to at least 1.
     */
    public final int screenWidthDp(Configuration incomingConfig) {
        Configuration configuration;
        if (incomingConfig != null) {
            configuration = incomingConfig;
        } else {
            configuration = getResources().getConfiguration();
        }
        int w = configuration != null ? configuration.screenWidthDp : 0;
        if (w > 0) {
            return w;
        }
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float d = Math.max(metrics.density, 1.0f);
        return Math.max(1, Math.round(metrics.widthPixels / d));
    }

    /**
     * Stores the error text and button flags, then updates whichever splash views exist and shows
     * the splash. The stored values let createSplashView rebuild the screen with the same content
     * later.
     */
    public final void showError(String title, String message, boolean showUpdateWebView, boolean showBrowser, boolean canRetry) {
        errorDismissed = false;
        // Only errors that can be retried mark the connection as failed and cancel a pending
        // splash hide; other calls just change the text.
        if (canRetry) {
            connectionFailed = true;
            splashHidePending = false;
        }
        this.errorTitle = title;
        this.errorMessage = message;
        this.showUpdateWebViewButton = showUpdateWebView;
        this.showBrowserButton = showBrowser;
        TextView titleView = this.errorTitleView;
        if (titleView != null) {
            titleView.setText(title);
        }
        TextView messageView = this.errorMessageView;
        if (messageView != null) {
            messageView.setText(message);
        }
        Button updateButton = this.updateWebViewButton;
        if (updateButton != null) {
            updateButton.setVisibility(showUpdateWebView ? View.VISIBLE : View.GONE);
        }
        Button openBrowserButton = this.browserButton;
        if (openBrowserButton != null) {
            openBrowserButton.setVisibility(showBrowser ? View.VISIBLE : View.GONE);
        }
        LinearLayout splash = this.splashLayout;
        if (splash != null) {
            splash.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the start URL from the /beta/index.html path plus optional parameters. With a stored
     * referral "abc" and an APK invite token "xyz" the query becomes "?ref=abc&invite=xyz". Either
     * part is left out when empty. An invite token also marks the launch as invited.
     */
    public final String buildStartUrl() {
        String url = "https://web.nimbus.example".concat("/beta/index.html");
        String connector = url.contains("?") ? "&" : "?";
        String invite = ThemeUtils.referralPrefs(this).getString("invite", "");
        if (!invite.isEmpty()) {
            url = url + connector + "ref=" + Uri.encode(invite);
            connector = "&";
        }
        String token;
        // Locks on ApkChannelReader.class so two callers cannot both scan the APK. The APK is
        // scanned only once; the token, or an empty string after a failed scan, is saved as
        // "pending" and reused afterwards.
        synchronized (ApkChannelReader.class) {
            SharedPreferences prefs = getSharedPreferences("personal-invitation", Context.MODE_PRIVATE);
            if (!prefs.getBoolean("scanned", false)) {
                token = "";
                try {
                    String sourceDir = getApplicationInfo().sourceDir;
                    if (sourceDir != null && !sourceDir.isEmpty()) {
                        token = ApkChannelReader.readChannelId(new File(sourceDir));
                    }
                } catch (Exception ignored) {
                }
                prefs.edit().putBoolean("scanned", true).putString("pending", token).apply();
            } else {
                token = prefs.getString("pending", "");
            }
        }
        if (!token.isEmpty()) {
            url = url + connector + "invite=" + Uri.encode(token);
            this.invitedLaunch = true;
        }
        return url;
    }

    /**
     * Registers one default-network callback while true is passed, keeping the current network's
     * handle, and unregisters it when false is passed. Repeated calls with the same value change
     * nothing. A failed registration leaves the field null, so the next true call tries again.
     */
    public final void updateNetworkCallback(boolean register) {
        if (register) {
            if (this.networkCallback == null) {
                try {
                    ConnectivityManager manager =
                            getSystemService(ConnectivityManager.class);
                    if (manager != null) {
                        Network activeNetwork = manager.getActiveNetwork();
                        this.networkHandle = activeNetwork != null
                                ? activeNetwork.getNetworkHandle() : 0L;
                        NetworkWatcher callback = new NetworkWatcher(1, this);
                        manager.registerDefaultNetworkCallback(callback);
                        this.networkCallback = callback;
                    }
                } catch (RuntimeException e) {
                    this.networkCallback = null;
                }
            }
        } else if (this.networkCallback != null) {
            try {
                ConnectivityManager manager =
                        getSystemService(ConnectivityManager.class);
                if (manager != null) {
                    manager.unregisterNetworkCallback(this.networkCallback);
                }
            } catch (RuntimeException ignored) {
            }
            this.networkCallback = null;
            this.networkHandle = 0L;
        }
    }

    /**
     * Registers the document-start script for a new width and, if evaluateNow is true, also runs
     * it on the current chat page. The script is replaced only when the width changes and the
     * feature is supported, so the same width twice registers it once; the width is recorded only
     * then, so without the feature the callers keep evaluating it. Nothing happens before the
     * viewport script is loaded or when the width is not positive.
     */
    public final void refreshNativeScript(int viewportWidthDp, boolean evaluateNow) {
        if (viewportWidthDp <= 0 || webView == null || this.viewportScript == null) {
            return;
        }
        boolean screenChanged = viewportWidthDp != lastWidthDp;
        if (screenChanged && WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            // The old handle is removed first; otherwise both the old and new scripts would run on
            // the next navigation.
            if (userScriptHandle != null)
                userScriptHandle.remove();
            lastWidthDp = viewportWidthDp;
            String script = buildNativeScript(viewportWidthDp);
            userScriptHandle = WebViewCompat.addDocumentStartJavaScript(webView, script, Collections.singleton("https://web.nimbus.example"));
        }
        if (!evaluateNow) {
            return;
        }
        String currentUrl = webView.getUrl();
        if (currentUrl != null && isBetaUri(Uri.parse(currentUrl))) {
            webView.evaluateJavascript(this.buildNativeScript(viewportWidthDp), null);
        }
    }

    public final void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Stores the new task state, then syncs the dependants: it cancels a queued delayed service
     * start, keeps the network callback registered only while the state keeps the WebView active,
     * and updates BackgroundTaskService. When the activity is not resumed and the state does not
     * need the WebView, the WebView is paused.
     */
    public final void setTaskState(TaskState taskState) {
        this.taskStateValue = taskState;

        if (pendingServiceStart != null) {
            handler.removeCallbacks(pendingServiceStart);
            pendingServiceStart = null;
        }

        updateNetworkCallback(this.taskStateValue.keepsWebViewActive());

        if (!this.taskStateValue.hasActiveTask()) {
            BackgroundTaskService.syncTaskState(this, this.taskStateValue);
        } else if (resumed) {
            // While the activity is visible, a chat-only task with no read-aloud and no running
            // service is handed to the service only after SERVICE_START_DELAY_MS. Anything else is
            // updated at once.
            if (this.taskStateValue.hasChat() && this.taskStateValue.tts == null && BackgroundTaskService.activeService == null) {
                pendingServiceStart = new MainActivityTaskRunner(this, 2);
                handler.postDelayed(pendingServiceStart, SERVICE_START_DELAY_MS);
            } else {
                BackgroundTaskService.syncTaskState(this, this.taskStateValue);
            }
        } else {
            BackgroundTaskService.syncTaskState(this, this.taskStateValue);
        }

        if (!resumed && webView != null && !webViewPaused && !this.taskStateValue.keepsWebViewActive()) {
            webView.onPause();
            webViewPaused = true;
        }
    }

    /**
     * Returns the script injected before page load. It holds an optional window.__landNativeMeta
     * JSON object built from telemetry, then window.__landScreenWidth, then the viewport asset
     * text. Without a DiagnosticLogger the metadata line is left out. The single-element boolean
     * array is one shared flag passed to every LogSanitizer append call.
     */
    public final String buildNativeScript(int widthDp) {
        DiagnosticLogger telemetryReporter = DiagnosticLogger.instance;
        String meta;
        if (telemetryReporter != null) {
            StringBuilder builder = new StringBuilder("window.__landNativeMeta=");
            StringBuilder json = new StringBuilder(256);
            json.append('{');
            boolean[] hasField = {false};
            LogSanitizer.appendStringIfPresent(json, hasField, "launchId", telemetryReporter.launchId);
            LogSanitizer.appendStringIfPresent(json, hasField, "appVersion", "1.0.10-beta.23");
            LogSanitizer.appendLong(json, hasField, "versionCode", 23L);
            LogSanitizer.appendStringIfPresent(json, hasField, "channel", telemetryReporter.channel);
            LogSanitizer.appendLong(json, hasField, "osApi", Build.VERSION.SDK_INT);
            LogSanitizer.appendStringIfPresent(json, hasField, "brand", LogSanitizer.sanitizeToken(Build.BRAND));
            LogSanitizer.appendStringIfPresent(json, hasField, "model", LogSanitizer.sanitizeToken(Build.MODEL));
            LogSanitizer.appendStringIfPresent(json, hasField, "webviewPackage", telemetryReporter.webviewPackage);
            LogSanitizer.appendStringIfPresent(json, hasField, "webviewVersion", telemetryReporter.webviewVersion);
            // multiProcess is written only after setupWebView has probed it, so the key is left
            // out until then.
            if (telemetryReporter.multiProcess != null) {
                LogSanitizer.appendBoolean(json, hasField, "multiProcess", telemetryReporter.multiProcess);
            }
            LogSanitizer.appendBoolean(json, hasField, "softwareRender", telemetryReporter.softwareRender);
            LogSanitizer.appendStringIfPresent(json, hasField, "renderMode", telemetryReporter.renderMode);
            LogSanitizer.appendStringIfPresent(json, hasField, "bridgeMode", telemetryReporter.bridgeMode);
            LogSanitizer.appendStringIfPresent(json, hasField, "webDsn", "https://YOUR_DSN_KEY@web.nimbus.example/glitchtip/1");
            meta = builder.append(json.append('}').toString()).append(";\n").toString();
        } else {
            meta = "";
        }
        return meta + "window.__landScreenWidth=" + widthDp + ";\n" + this.viewportScript;
    }

    public final String viewportString() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float d = Math.max(metrics.density, 1.0f);
        int w = Math.max(1, Math.round(metrics.widthPixels / d));
        int h = Math.max(1, Math.round(metrics.heightPixels / d));
        String ratio = String.format(Locale.US, "%.2f", d)
                .replaceAll("0+$", "")
                .replaceAll("\\.$", "");
        if (ratio.length() > 5) {
            ratio = ratio.substring(0, 5);
        }
        return w + "x" + h + "@" + ratio;
    }

    @Override
    public final void attachBaseContext(Context baseContext) {
        super.attachBaseContext(baseContext);
        Configuration normalized = new Configuration();
        normalized.fontScale = 1.0f;
        applyOverrideConfiguration(normalized);
    }

    /**
     * Applies the background colour to the root, window, WebView and splash, then sets the system
     * bar icon colours. An "rgb(r, g, b)" colour from the page replaces the default dark #151517
     * or white. When following the system theme, it is used only if its darkness matches the
     * requested mode. Status and navigation bar icons are dark exactly when the final theme is
     * light.
     */
    public final void applyBackground(boolean dark, String color) {
        int backgroundColor;
        if (dark) {
            backgroundColor = Color.parseColor("#151517");
        } else {
            backgroundColor = Color.WHITE;
        }
        String mode = ThemeUtils.storedPreference(this);
        if (color != null && color.matches("rgb\\(\\d+, ?\\d+, ?\\d+\\)") && (!"system".equals(ThemeUtils.normalizePreference(mode)) || ThemeUtils.isDarkColor(dark, color) == dark)) {
            themeColor = color;
            backgroundColor = ThemeUtils.parseRgb(color);
            dark = ThemeUtils.isDarkColor(dark, color);
        }
        rootLayout.setBackgroundColor(backgroundColor);
        getWindow().setBackgroundDrawable(new ColorDrawable(backgroundColor));

        if (this.webView != null) {
            this.webView.setBackgroundColor(backgroundColor);
        }
        // The splash is built with colours for the current theme, so when the darkness changes it
        // is rebuilt and keeps its visibility.
        if (this.splashLayout != null && darkTheme != dark) {
            int visibility = this.splashLayout.getVisibility();
            rootLayout.removeView(this.splashLayout);
            this.splashLayout = createSplashView();
            this.splashLayout.setVisibility(visibility);
            rootLayout.addView(this.splashLayout, new FrameLayout.LayoutParams(-1, -1));
        }
        if (this.splashLayout != null) {
            this.splashLayout.setBackgroundColor(backgroundColor);
        }
        this.darkTheme = dark;
        Window window = getWindow();
        ThemeUtils controller = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? new InsetsControllerApi30(window) : new InsetsControllerLegacy(window);
        boolean lightBars = !dark;
        controller.setLightStatusBars(lightBars);
        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? new InsetsControllerApi30(window) : new InsetsControllerLegacy(window)).setLightNavigationBars(lightBars);
    }

    /**
     * Arms the blank-screen watchdog for a load, replacing any earlier one. It is skipped once the
     * page is ready, after a connection failure, while finishing, or for the shell-reset path
     * itself. The delay is at least 1000 ms, so passing 0 still waits one second.
     */
    public final void scheduleLaunchReset(Uri uri, long delayMs) {
        cancelLaunchReset();
        if (pageReady || connectionFailed || isDestroyed() || isFinishing()) {
            return;
        }
        String path = (uri == null || uri.getPath() == null) ? "/" : uri.getPath();
        if (path.endsWith("/land-shell-reset")) {
            return;
        }
        this.pendingReset = new BlankScreenWatchdog(this, SystemClock.elapsedRealtime(), path);
        handler.postDelayed(this.pendingReset, Math.max(1000L, delayMs));
    }

    /**
     * Builds the diagnostics object for the page. Two separate try blocks let a failure while
     * reading telemetry still leave the device, WebView and render fields. Breadcrumb timestamps
     * are multiplied by 1000 and rounded to whole numbers. Up to 25 stored events are added; lines
     * that are not JSON are added as a 160-character preview.
     */
    public final JSONObject buildDiagnostics() {
        DiagnosticLogger logContext = DiagnosticLogger.instance;
        JSONObject diag = new JSONObject();
        if (logContext != null) {
            try {
                diag.put("launchId", logContext.launchId);
                diag.put("shortLaunchId", logContext.shortLaunchId());
                diag.put("environment", logContext.environment);
                diag.put("channel", logContext.channel);
                diag.put("bridgeMode", logContext.bridgeMode);
                diag.put("webBundle", logContext.webBundle);
                diag.put("webviewPackage", logContext.webviewPackage);
                diag.put("webviewVersion", logContext.webviewVersion);
                if (logContext.multiProcess != null) {
                    diag.put("multiProcess", logContext.multiProcess);
                }
                diag.put("softwareRender", logContext.softwareRender);
                diag.put("renderMode", logContext.renderMode);
                diag.put("androidDsnConfigured", logContext.sentryEndpoint != null);
                diag.put("webDsnConfigured", true);
                diag.put("pendingEnvelopes", logContext.store.envelopes().size());
                ArrayList tail = logContext.store.tail(25);
                diag.put("pendingEvents", tail.size());
                JSONArray recent = new JSONArray();
                ArrayList breadcrumbs = logContext.snapshotEvents();
                int size = breadcrumbs.size();
                for (int i = 0; i < size; i++) {
                    Breadcrumb crumb = (Breadcrumb) breadcrumbs.get(i);
                    JSONObject item = new JSONObject();
                    item.put("ts", Math.round(crumb.timestamp * 1000.0d));
                    item.put("category", crumb.category);
                    item.put("level", crumb.level);
                    item.put("message", crumb.message);
                    recent.put(item);
                }

                diag.put("breadcrumbs", recent);
                JSONArray recentEvents = new JSONArray();
                int tailSize = tail.size();
                for (int i = 0; i < tailSize; i++) {
                    String line = (String) tail.get(i);
                    try {
                        recentEvents.put(new JSONObject(line));
                    } catch (Exception ignored) {
                        recentEvents.put(LogSanitizer.sanitizeMessage(160, line));
                    }
                }
                diag.put("recentEvents", recentEvents);
            } catch (Exception ignored) {
            }
        }
        try {
            PendingRequest sniffed = WebViewHelper.getWebViewPackageInfo(this);
            // The sniffed WebView version wins; telemetry's copy is used only when sniffing
            // returns nothing.
            String webViewVersion = !((String) sniffed.owner).isEmpty() ? (String) sniffed.owner : logContext != null ? logContext.webviewVersion : "";
            diag.put("appVersion", "1.0.10-beta.23");
            diag.put("versionCode", 23);
            diag.put("buildType", "beta");
            diag.put("osApi", Build.VERSION.SDK_INT);
            String release = Build.VERSION.RELEASE;
            diag.put("osRelease", release == null ? "" : release);
            diag.put("brand", LogSanitizer.sanitizeToken(Build.BRAND));
            diag.put("manufacturer", LogSanitizer.sanitizeToken(Build.MANUFACTURER));
            diag.put("model", LogSanitizer.sanitizeToken(Build.MODEL));
            String firstAbi = Build.SUPPORTED_ABIS != null && Build.SUPPORTED_ABIS.length > 0
                    ? Build.SUPPORTED_ABIS[0] : "";
            diag.put("abi", LogSanitizer.sanitizeIdentifier(32, firstAbi));

            if (!((String) sniffed.entry).isEmpty()) {
                diag.put("webviewPackage", (String) sniffed.entry);
            }
            if (!webViewVersion.isEmpty()) {
                diag.put("webviewVersion", webViewVersion);
            }

            // Fields read from this instance are put after the telemetry block, so they overwrite
            // telemetry's values for the same keys.
            diag.put("chromiumMajor", this.chromiumMajor);
            diag.put("renderMode", WebViewHelper.getUserRenderMode(this));
            diag.put("softwareRender", softwareRender);
            diag.put("renderReason", this.renderReason != null ? this.renderReason : "");
            diag.put("runtimeSoftwareFallbackActive", WebViewHelper.isSoftwareFallbackActive(this, "main", webViewVersion));
            diag.put("blankAutoRetryCount", blankRetryCount);
            diag.put("bundledWebHit", bundledWebHit);
            diag.put("launchResetScheduled", launchResetScheduled);
            diag.put("viewport", viewportString());
            diag.put("features", WebViewHelper.featureFlagsJson());
            diag.put("memory", WebViewHelper.memoryStatsJson());
        } catch (Exception ignored) {
        }
        return diag;
    }

    /**
     * Answers a notification-status request. Permission is "granted" when notifications are
     * enabled. It is "denied" when they are disabled and the platform is below API 33, the runtime
     * permission is already held, or the user was already prompted. Only otherwise is it "prompt".
     * Battery-optimisation and promoted-notification state come back false when a lookup fails or
     * the platform lacks it.
     */
    public final JSONObject notificationStatus(long id) {
        JSONObject status = new JSONObject();
        try {
            SharedPreferences prefs = getSharedPreferences("app-notifications", Context.MODE_PRIVATE);
            boolean asked = prefs.getBoolean("prompted", false);
            status.put("id", id);
            String permission;
            if (NotificationHelper.canPostNotifications(this)) {
                permission = "granted";
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                    || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
                    || asked) {
                permission = "denied";
            } else {
                permission = "prompt";
            }
            status.put("permission", permission);
            status.put("sdkInt", Build.VERSION.SDK_INT);
            status.put("postNotificationsRequired", Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU);
            boolean ignoringOptimizations;
            try {
                PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                ignoringOptimizations = powerManager != null
                        && powerManager.isIgnoringBatteryOptimizations(getPackageName());
            } catch (RuntimeException e) {
                ignoringOptimizations = false;
            }
            status.put("batteryOptimizationIgnored", ignoringOptimizations);

            boolean promotedEnabled;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.BAKLAVA) {
                try {
                    NotificationManager manager =
                            getSystemService(NotificationManager.class);
                    promotedEnabled = manager != null
                            && manager.canPostPromotedNotifications();
                } catch (RuntimeException e) {
                    promotedEnabled = false;
                }
            } else {
                promotedEnabled = false;
            }
            status.put("promotedNotificationsEnabled", promotedEnabled);
        } catch (JSONException ignored) {
        }
        return status;
    }

    /**
     * Removes the queued watchdog; safe to call when none is armed.
     */
    public final void cancelLaunchReset() {
        if (this.pendingReset != null) {
            handler.removeCallbacks(this.pendingReset);
            this.pendingReset = null;
        }
    }

    /**
     * Also clears the active flag, which may be set without a queued task.
     */
    public final void cancelPendingCheck() {
        if (this.pendingCheck != null) {
            handler.removeCallbacks(this.pendingCheck);
            this.pendingCheck = null;
        }
        pendingCheckActive = false;
    }

    /**
     * Debounces clicks to one per 800 ms: after one accepted at 1000 ms, a click at 1500 ms is
     * refused and leaves the timestamp at 1000, and one at 1800 ms is accepted. It uses
     * elapsedRealtime, so wall-clock changes have no effect.
     */
    public final boolean shouldProceedNow() {
        long now = SystemClock.elapsedRealtime();
        if (now - lastClickMillis < 800) {
            return false;
        }
        lastClickMillis = now;
        return true;
    }

    /**
     * Builds the native splash and error screen from the stored title, message and button flags,
     * and keeps references to the text views and two of the buttons for showError. Colours follow
     * ThemeUtils' dark check and padding is 32 dp.
     */
    public final LinearLayout createSplashView() {
        ContextThemeWrapper wrapper = ThemeUtils.themedContext(this);
        LinearLayout container = new LinearLayout(wrapper);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setGravity(Gravity.CENTER);
        container.setBackgroundColor(ThemeUtils.backgroundColor(this));
        int padding = (int) (getResources().getDisplayMetrics().density * 32.0f);
        container.setPadding(padding, padding, padding, padding);

        TextView title = new TextView(wrapper);
        title.setText(this.errorTitle);
        title.setTextSize(20.0f);
        title.setTextColor(getColor(ThemeUtils.isDark(this)
                ? R.color.native_dark_text
                : R.color.native_light_text));
        title.setGravity(Gravity.CENTER);
        this.errorTitleView = title;
        container.addView(title);

        TextView message = new TextView(wrapper);
        message.setText(this.errorMessage);
        message.setTextColor(getColor(ThemeUtils.isDark(this)
                ? R.color.native_dark_secondary
                : R.color.native_light_secondary));
        message.setGravity(Gravity.CENTER);
        message.setPadding(0, padding / 2, 0, padding / 2);
        this.errorMessageView = message;
        container.addView(message);

        // The reconnect button is always visible and is not kept in a field, so showError never
        // hides it.
        Button retry = new Button(wrapper);
        retry.setText("重新连接");
        retry.setOnClickListener(new ActionClickListener(0, this));
        container.addView(retry);

        Button updateWebView = new Button(wrapper);
        updateWebView.setText("更新系统 WebView");
        updateWebView.setVisibility(this.showUpdateWebViewButton ? View.VISIBLE : View.GONE);
        updateWebView.setOnClickListener(new ActionClickListener(1, this));
        this.updateWebViewButton = updateWebView;
        container.addView(updateWebView);

        Button browser = new Button(wrapper);
        browser.setText("在系统浏览器打开");
        browser.setVisibility(this.showBrowserButton ? View.VISIBLE : View.GONE);
        browser.setOnClickListener(new ActionClickListener(2, this));
        this.browserButton = browser;
        container.addView(browser);

        // With telemetry present, a small launch reference is shown; its click listener is a
        // DiagnosticCopyListener.
        DiagnosticLogger dsnReporter = DiagnosticLogger.instance;
        if (dsnReporter != null) {
            TextView copyHint = new TextView(wrapper);
            copyHint.setText("Ref · " + dsnReporter.shortLaunchId());
            copyHint.setTextSize(11f);
            copyHint.setTypeface(Typeface.MONOSPACE);
            copyHint.setTextColor(getColor(ThemeUtils.isDark(this)
                    ? R.color.native_dark_secondary
                    : R.color.native_light_secondary));
            copyHint.setAlpha(0.55f);
            copyHint.setGravity(Gravity.CENTER);
            copyHint.setPadding(0, (int) (getResources().getDisplayMetrics().density * 20f), 0, 0);
            copyHint.setOnClickListener(new DiagnosticCopyListener(this, dsnReporter));
            container.addView(copyHint);
        }
        return container;
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setTheme(R.style.AppTheme);
        if (webView != null) {
            webView.getSettings().setTextZoom(100);
        }
        applyTheme(newConfig.uiMode, false);
        refreshNativeScript(screenWidthDp(newConfig), true);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (DiagnosticLogger.instance == null) {
            DiagnosticLogger.install(this);
        }
        this.startTimeMillis = SystemClock.elapsedRealtime();

        WindowSupport.prepareEdgeToEdge(getWindow());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams attributes = getWindow().getAttributes();
            PlatformApiHelper.setLayoutInDisplayCutoutMode(attributes);
            getWindow().setAttributes(attributes);
        }
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            PlatformCalls.disableNavigationBarContrast(getWindow());
        }
        this.rootLayout = new FrameLayout(this);
        setContentView(this.rootLayout);

        WindowInsetsHelper.setInsetsListener(this.rootLayout, new DohClient(0));

        this.downloadExporter = new DownloadExporter(this, new ActionConsumer(0, exportDocumentLauncher));
        this.updateManager = new UpdateManager(this, new ActivityFlagSupplier(this), new ActivityConsumer(this, 0));

        this.bundledShell = new BundledShell(this);
        BackgroundTaskService.activityBridge = new ActivityEventHandler(0, this);
        handleIntent(getIntent());

        this.splashLayout = createSplashView();
        this.rootLayout.addView(this.splashLayout, new FrameLayout.LayoutParams(-1, -1));
        // The splash starts hidden and appears only when showError makes it visible.
        this.splashLayout.setVisibility(View.GONE);
        // Called before setupWebView, so the WebView reads darkTheme from here for its first
        // background.
        applyBackground(ThemeUtils.isDark(this), null);

        this.lastUiMode = getResources().getConfiguration().uiMode;
        setupWebView();
        onBackPressedDispatcher.get().addCallback(this, new BackPressHandler(this));

        WebViewProxy.runWhenReady(this, new androidx.activity.DeferredTask(
                this, savedInstanceState, 7));

        // The updater's network callback is registered only once and not after destruction;
        // onDestroy unregisters it.
        if (updateManager.networkCallback == null && !updateManager.cancelled) {
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) updateManager.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                NetworkWatcher callback = new NetworkWatcher(0, updateManager);
                try {
                    connectivityManager.registerDefaultNetworkCallback(callback);
                    updateManager.networkCallback = callback;
                } catch (RuntimeException ignored) {
                }
            }
        }
    }

    @Override
    public final void onDestroy() {
        cancelLaunchReset();
        if (pendingServiceStart != null) {
            handler.removeCallbacks(pendingServiceStart);
            pendingServiceStart = null;
        }
        cancelPendingCheck();

        if (this.pendingRetry != null) {
            handler.removeCallbacks(this.pendingRetry);
            this.pendingRetry = null;
        }
        updateNetworkCallback(false);

        BackgroundTaskService.activityBridge = null;
        if (isFinishing()) {
            BackgroundTaskService.syncTaskState(this, TaskState.EMPTY);
        }
        handler.removeCallbacksAndMessages(null);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ScreenCaptureListener callback = screenCaptureCallback;
            if (callback != null) {
                screenCaptureCallback = null;
                try {
                    if (callback instanceof Activity.ScreenCaptureCallback) {
                        unregisterScreenCaptureCallback((Activity.ScreenCaptureCallback) callback);
                    }
                } catch (RuntimeException ignored) {

                }
            }
        }

        if (userScriptHandle != null) {
            userScriptHandle.remove();
            userScriptHandle = null;
        }
        if (legacyBridge != null) {
            legacyBridge.closePort();
            legacyBridge = null;
        }
        if (updateManager != null) {
            updateManager.cancelled = true;
            updateManager.cancelFlag.set(true);
            NetworkWatcher updateCallback = updateManager.networkCallback;
            updateManager.networkCallback = null;
            if (updateCallback != null) {
                ConnectivityManager connectivityManager = (ConnectivityManager) updateManager.activity.getSystemService(CONNECTIVITY_SERVICE);
                if (connectivityManager != null) {
                    try {
                        connectivityManager.unregisterNetworkCallback(updateCallback);
                    } catch (RuntimeException ignored) {
                    }
                }
            }
            Dialog updateDialog = updateManager.installDialog;
            if (updateDialog != null) {
                updateDialog.dismiss();
                updateManager.installDialog = null;
            }
            updateManager.executor.shutdownNow();
            updateManager.mainHandler.removeCallbacksAndMessages(null);
        }

        if (this.phoneLoginDialog != null) {
            this.phoneLoginDialog.released = true;
            this.phoneLoginDialog.release();
        }
        if (this.chatBridge != null) {
            this.chatBridge.cancelPending();
            this.chatBridge.mainHandler.removeCallbacksAndMessages(null);
            this.chatBridge.worker.shutdownNow();
        }

        // Pending file-chooser and permission callbacks are answered with null and deny, so the
        // page is not left waiting after the activity is gone.
        if (fileChooserCallback != null) {
            try {
                fileChooserCallback.onReceiveValue(null);
            } catch (Throwable ignored) {
            }
            fileChooserCallback = null;
        }
        if (permissionRequest != null) {
            try {
                permissionRequest.deny();
            } catch (Throwable ignored) {
            }
            permissionRequest = null;
        }
        if (dialog != null) {
            dismissDialog(dialog);
            dialog = null;
        }
        if (downloadExporter != null) {
            downloadExporter.close();
        }
        // The WebView is destroyed last, after its scripts, bridges and callbacks are released.
        if (webView != null) {
            WebViewHelper.destroyWebView(webView);
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    public final void onPause() {
        resumed = false;
        if (pendingServiceStart != null) {
            if (pendingServiceStart != null) {
                handler.removeCallbacks(pendingServiceStart);
                pendingServiceStart = null;
            }

            // A delayed service start cancelled here is done at once so an active task is not lost
            // when the activity leaves the foreground.
            if (taskStateValue.hasActiveTask()) {
                BackgroundTaskService.syncTaskState(this, taskStateValue);
            }

        }
        super.onPause();

        // Checked before cancelLaunchReset below, which would clear pendingReset; the flag lets
        // onResume re-arm the watchdog.
        if (pendingReset != null && !pageReady && !connectionFailed) {

            resetOnResume = true;
        }
        cancelLaunchReset();
        cancelPendingCheck();
        WebViewHelper.executor.execute(new TaskRunnable(0));
        dispatchAppLifecycle(true);
        // A WebView is left running when the task state asks to keep it active.
        if (webView != null && !taskStateValue.keepsWebViewActive()) {

            webView.onPause();
            webViewPaused = true;
        }
        if (phoneLoginDialog != null) {
            phoneLoginDialog.mainHandler.removeCallbacks(phoneLoginDialog.probeRunnable);
            if (phoneLoginDialog.webView != null) {
                phoneLoginDialog.webView.onPause();
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        resumed = true;
        if (pendingRestart) {

            loadPage(pendingUrl);
        } else if (webView != null) {
            if (webViewPaused) {
                webView.onResume();
                webViewPaused = false;
            }
            if (resetOnResume && !pageReady && !connectionFailed) {
                resetOnResume = false;

                // After a reset the grace is 1500 ms; otherwise it is 10000 ms when blank retries
                // have already happened and 12000 ms on the first attempt.
                long grace;
                if (this.resetAfterResume) {
                    grace = 1500L;
                } else {
                    grace = this.blankRetryCount > 0 ? 10_000L : 12_000L;
                }
                this.resetAfterResume = false;
                scheduleLaunchReset(Uri.parse(resolveStartUrl()), grace);
            }
        }
        dispatchAppLifecycle(false);
        dispatchPendingRoute();
        if (phoneLoginDialog != null) {
            final WebProbeTask kick = phoneLoginDialog.probeRunnable;
            final Handler mainHandler = phoneLoginDialog.mainHandler;
            if (phoneLoginDialog.webView != null) {
                phoneLoginDialog.webView.onResume();
                phoneLoginDialog.refresh();
                mainHandler.removeCallbacks(kick);
                mainHandler.post(kick);
            }
        }
        if (updateManager != null) {
            // The flag is cleared before the permission is checked, so returning from the system
            // screen is handled once.
            if (updateManager.awaitingInstallPermission) {
                updateManager.awaitingInstallPermission = false;
                if (updateManager.activity.getPackageManager().canRequestPackageInstalls()) {
                    updateManager.installDownloadedApk();
                } else {
                    updateManager.showToast("尚未允许安装更新，可稍后重新检查");
                }
            }
            updateManager.checkForUpdate(false);
        }
        DiagnosticLogger dsnReporter = DiagnosticLogger.instance;
        if (dsnReporter != null) {
            dsnReporter.executor.execute(new ExitInfoReporter(dsnReporter, 1));
        }

        // emitSystemTheme is true, so the page hears the system theme again after every resume.
        applyTheme(getResources().getConfiguration().uiMode, true);

        int width = viewportWidth();
        // Refreshes the script only when the laid-out width differs from the last one.
        if (width > 0 && width != lastWidthDp) {
            refreshNativeScript(width, true);
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        WebView view = this.webView;
        if (view != null) {
            try {
                if (WebViewFeature.isFeatureSupported(WebViewFeature.SAVE_STATE)) {
                    WebViewCompat.saveState(view, outState, 262144, false);
                    return;
                }
                Bundle webViewState = new Bundle();
                if (view.saveState(webViewState) != null) {
                    Parcel parcel = Parcel.obtain();
                    try {
                        parcel.writeBundle(webViewState);
                        if (parcel.dataSize() <= 262144) {
                            outState.putAll(webViewState);
                        }
                    } finally {
                        parcel.recycle();
                    }
                }
            } catch (Throwable ignored) {
            }
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && screenCaptureCallback == null) {
            try {
                MainActivityTaskRunner callback = new MainActivityTaskRunner(this, 0);
                ScreenCaptureListener captureCallback = new ScreenCaptureListener(callback);
                registerScreenCaptureCallback(getMainExecutor(), captureCallback);
                screenCaptureCallback = captureCallback;
            } catch (RuntimeException ex) {
                screenCaptureCallback = null;

            }
        }

    }

    @Override
    public final void onStop() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ScreenCaptureListener callback = screenCaptureCallback;
            if (callback != null) {
                screenCaptureCallback = null;
                try {
                    if (callback instanceof Activity.ScreenCaptureCallback) {
                        unregisterScreenCaptureCallback((Activity.ScreenCaptureCallback) callback);
                    }
                } catch (RuntimeException ignored) {
                }
            }
        }
        super.onStop();
    }

    @Override
    public final void onTrimMemory(int level) {
        super.onTrimMemory(level);
        if (this.webView == null || isDestroyed() || isFinishing()) return;
        if (level >= ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN
                || level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL
                || level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
            try {
                this.webView.clearCache(false);
            } catch (Throwable ignored) {
            }
            if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL
                    || level >= ComponentCallbacks2.TRIM_MEMORY_COMPLETE) {
                DiagnosticLogger inst = DiagnosticLogger.instance;
                if (inst != null) {
                    inst.log("memory", "trim level=" + level, "warning");
                }
            }
        }
    }

    /**
     * Prefers the WebView's laid-out width in dp (a 1080-pixel view at density 2.75 gives 393) and
     * uses the screen width before the first layout.
     */
    public final int viewportWidth() {
        if (this.webView != null && this.webView.getWidth() > 0) {
            float d = Math.max(getResources().getDisplayMetrics().density, 1.0f);
            return Math.max(1, Math.round((float) this.webView.getWidth() / d));
        }
        return screenWidthDp(null);
    }

    /**
     * Returns the sniffed WebView version and shares it with telemetry, or telemetry's stored
     * version, or an empty string.
     */
    public final String resolveWebViewVersion() {
        PendingRequest sniffed = WebViewHelper.getWebViewPackageInfo(this);
        if (!((String) sniffed.owner).isEmpty()) {
            DiagnosticLogger telemetryReporter = DiagnosticLogger.instance;
            if (telemetryReporter != null) {
                telemetryReporter.setWebInfo((String) sniffed.entry, (String) sniffed.owner);
            }
            return (String) sniffed.owner;
        }
        DiagnosticLogger telemetryReporter = DiagnosticLogger.instance;
        return telemetryReporter != null ? telemetryReporter.webviewVersion : "";
    }

    /**
     * Sends a queued route and native action to the page, only once it is ready and on a chat URL;
     * otherwise they stay queued for page-ready or onResume. Each item is cleared before it is
     * sent, so it is delivered once. If the page hook is missing, the value is stored on window
     * instead.
     */
    public final void dispatchPendingRoute() {
        String pendingActionJson;
        if (!pageReady || webView == null || isDestroyed() || isFinishing()) {
            return;
        }
        String currentUrl = webView.getUrl();
        if (currentUrl == null || !isBetaUri(Uri.parse(currentUrl))) {
            return;
        }
        if (this.pendingRoute != null) {
            String routeKind = (String) this.pendingRoute.entry;
            String routeId = (String) this.pendingRoute.owner;
            String pendingRouteJson = null;
            // Update-install routes are never sent to the page; handleIntent runs them through the
            // updater.
            if ("update-install".equals(routeKind)) {
                pendingRouteJson = null;
            } else if (routeId.isEmpty()) {
                // A route with kind "chat" and id "42" becomes {"kind":"chat","id":"42"}; with an
                // empty id only the kind is sent. Both values are JSON-quoted.
                pendingRouteJson = "{\"kind\":" + JSONObject.quote(routeKind) + "}";
            } else {
                pendingRouteJson = "{\"kind\":" + JSONObject.quote(routeKind) + ",\"id\":" + JSONObject.quote(routeId) + "}";
            }
            this.pendingRoute = null;
            if (pendingRouteJson != null) {
                webView.evaluateJavascript(
                        "(function(){try{var r=" + pendingRouteJson + ";if(typeof window.__landOpenRoute==='function')window.__landOpenRoute(r);else window.__landPendingRoute=r;}catch(e){}})()", null);
            }
        }
        if (this.pendingAction != null) {
            pendingActionJson = this.pendingAction;
            this.pendingAction = null;
            webView.evaluateJavascript(
                    "(function(){try{var a=" + pendingActionJson + ";if(typeof window.__landNativeAction==='function')window.__landNativeAction(a);else window.__landPendingAction=a;}catch(e){}})()", null);
        }
    }

    /**
     * Works out the theme transition from the stored preference and the new uiMode. Example:
     * preference "system", last uiMode day, new uiMode night. Then modeChanged and darkChanged are
     * true, the custom colour is dropped and the dark background is applied. The page is told
     * because modeChanged is true. On the first call (lastUiMode -1) only lastUiMode is recorded.
     */
    public final void applyTheme(int uiMode, boolean emitSystemTheme) {
        String storedThemePreference = ThemeUtils.storedPreference(this);
        boolean beforeDark = this.darkTheme;
        int lastUiMode = this.lastUiMode;
        String themePreference = ThemeUtils.normalizePreference(storedThemePreference);
        boolean uiModeDark = ThemeUtils.isNightMode(uiMode);
        String normalizedPreference = ThemeUtils.normalizePreference(themePreference);
        boolean newIsDark;
        if ("dark".equals(normalizedPreference)) {
            newIsDark = true;
        } else if ("light".equals(normalizedPreference)) {
            newIsDark = false;
        } else {
            newIsDark = ThemeUtils.isNightMode(uiMode);
        }
        boolean hadLast = lastUiMode >= 0;
        boolean modeChanged = !hadLast || ThemeUtils.isNightMode(lastUiMode) != uiModeDark;
        boolean darkChanged = beforeDark != newIsDark;
        boolean systemThemeTransition = hadLast && (modeChanged || darkChanged);
        boolean followingSystem = "system".equals(themePreference);
        boolean systemOptionAppearanceChanged = systemThemeTransition && followingSystem;
        boolean shouldReportSystemTheme = hadLast && (emitSystemTheme || modeChanged || (followingSystem && darkChanged));

        this.lastUiMode = uiMode;
        if (systemThemeTransition) {
            String customThemeColor = this.themeColor;
            // While following the system theme, a page-supplied colour no longer matches the new
            // appearance, so it is dropped.
            if (systemOptionAppearanceChanged) {
                customThemeColor = null;
            }

            if (systemOptionAppearanceChanged) {
                this.themeColor = null;
            }
            if (systemOptionAppearanceChanged || beforeDark != newIsDark) {
                applyBackground(newIsDark, customThemeColor);
            }
        }
        if (shouldReportSystemTheme) {
            applySystemTheme(uiModeDark);
        }
    }

    /**
     * Handles a small status message from the page (at most 256 characters; longer ones and parse
     * errors are ignored). "check-update" starts a user-requested update check. "page-ready" ends
     * the launch watchdog, resets retry counters, makes a successful software retry persistent,
     * clears the software crash counter, may hide the splash, and sends queued routes.
     */
    public final void handleWebMessage(String message) {
        if (message == null || message.length() > 256) {
            return;
        }
        try {
            JSONObject json = new JSONObject(message);
            String type = json.optString("type");
            if ("check-update".equals(type)) {
                this.updateManager.checkForUpdate(true);
            } else if ("page-ready".equals(type)) {
                this.pageReady = true;
                this.pageReadyAt = SystemClock.elapsedRealtime();
                cancelLaunchReset();
                this.blankRetryCount = 0;
                this.resetOnResume = false;
                if (this.blankRetry) {
                    this.blankRetry = false;
                    // A blank retry that reached page-ready in software mode is saved as the
                    // fallback for this WebView version.
                    WebViewHelper.recordSoftwareFallback(this, "main", resolveWebViewVersion());
                    DiagnosticLogger logger = DiagnosticLogger.instance;
                    if (logger != null) {
                        logger.logInfo("webview", "blank_retry_sw_succeeded_persisted");
                    }
                }
                if (this.softwareRender) {
                    try {
                        SharedPreferences compatPrefs = getApplicationContext().getSharedPreferences("webview-compat", Context.MODE_PRIVATE);
                        String crashesKey = WebViewHelper.prefixedKey("main", "software_fallback_sw_crashes");
                        if (compatPrefs.getInt(crashesKey, 0) > 0) {
                            compatPrefs.edit().putInt(crashesKey, 0).apply();
                        }
                    } catch (Throwable ignored) {
                    }
                }
                if (this.splashHidePending) {
                    this.splashHidePending = false;
                    if (this.splashLayout != null) {
                        this.splashLayout.setVisibility(View.GONE);
                    }
                }
                DiagnosticLogger logger = DiagnosticLogger.instance;
                if (logger != null) {
                    String bundle = json.optString("bundle", "");
                    if (!bundle.isEmpty()) {
                        // The bundle name is truncated to 64 characters before it is stored for
                        // diagnostics.
                        String bundleName = LogSanitizer.sanitizeIdentifier(64, bundle);
                        if (!bundleName.isEmpty()) {
                            logger.webBundle = bundleName;
                        }
                    }
                    logger.logInfo("webview", "page_ready bundle=" + bundle);
                }
                dispatchPendingRoute();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Reads route and action extras, then removes them from the intent. Because the same intent is
     * kept via setIntent, this stops a recreated activity from replaying them. The action JSON is
     * queued when PendingRequest.buildBridgeMessage accepts it. Without a valid route, already-queued
     * items are still sent.
     */
    public final void handleIntent(Intent intent) {
        UpdateManager appUpdater;
        if (intent == null) {
            return;
        }
        String routeKind = intent.getStringExtra("land.deepseek.extra.ROUTE_KIND");
        String routeId = intent.getStringExtra("land.deepseek.extra.ROUTE_ID");
        String actionName = intent.getStringExtra("land.deepseek.extra.PENDING_ACTION");
        String actionText = intent.getStringExtra("land.deepseek.extra.PENDING_TEXT");
        intent.removeExtra("land.deepseek.extra.ROUTE_KIND");
        intent.removeExtra("land.deepseek.extra.ROUTE_ID");
        intent.removeExtra("land.deepseek.extra.PENDING_ACTION");
        intent.removeExtra("land.deepseek.extra.PENDING_TEXT");
        if (actionName != null && !actionName.isEmpty()) {
            String actionJson = PendingRequest.buildBridgeMessage(actionName, routeId, actionText);
            if (actionJson != null) {
                this.pendingAction = actionJson;
            }
        }
        PendingRequest route = PendingRequest.parseTarget(routeKind, routeId);
        if (route == null) {
            dispatchPendingRoute();
            return;
        }
        String kind = (String) route.entry;
        if (!"update-install".equals(kind)) {
            this.pendingRoute = route;
            dispatchPendingRoute();
        } else if ("update-install".equals(kind) && (appUpdater = this.updateManager) != null) {
            appUpdater.postToMain(new UpdateTaskRunner(appUpdater, 2));
        }
    }

    /**
     * Handles native requests from the page, up to 131072 characters. Requests that expect a reply
     * answer through the consumer with a status JSON that echoes the request id, or -1 when
     * missing. Unknown types and parse failures are dropped without a reply.
     */
    public final void handleNotifyMessage(String message, Consumer reply) {
        if (message == null || message.length() > 131072) {
            return;
        }
        try {
            JSONObject json = new JSONObject(message);
            long requestId = json.optLong("id", -1L);
            String type = json.optString("type");
            switch (type) {
                case "open-battery-settings":
                    openAppSettings();
                    break;
                case "notify": {
                    String channel = json.optString("channel", "reply");
                    String tag = json.optString("tag", "alert");
                    String title = json.optString("title", "Nimbus Chat");
                    String body = json.optString("body", "");
                    JSONObject routeJson = json.optJSONObject("route");
                    PendingRequest route = routeJson != null ? PendingRequest.parseTarget(routeJson.optString("kind", ""), routeJson.optString("id", "")) : null;
                    NotificationHelper.showNotification(this, channel, tag, title, body, route,
                            parseAvatar(json.optJSONObject("avatar")), json.optString("copyText", ""),
                            json.optString("errorKind", ""), json.optBoolean("canReadAloud", false));
                    return;
                }
                // Already enabled: replies at once. On API 33 and later, once the user has been
                // prompted and rationale is no longer offered, only settings can change the
                // answer, so those are opened. Otherwise the system prompt is launched. Below API
                // 33 there is no runtime prompt, so settings are opened.
                case "request-permission":
                    if (NotificationHelper.canPostNotifications(this)) {
                        reply.accept(notificationStatus(requestId).toString());
                        return;
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        boolean asked = getSharedPreferences("app-notifications", Context.MODE_PRIVATE).getBoolean("prompted", false);
                        if (asked && !shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                            openNotificationSettings();
                            reply.accept(notificationStatus(requestId).toString());
                            return;
                        }
                        // A second request before the first prompt returns answers the older
                        // caller with the current status, so only one callback is pending at a
                        // time.
                        if (this.notificationCallback != null && this.pendingRequestId >= 0) {
                            this.notificationCallback.accept(notificationStatus(this.pendingRequestId).toString());
                        }
                        this.notificationCallback = reply;
                        this.pendingRequestId = requestId;
                        this.postNotificationsLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                        return;
                    }
                    openNotificationSettings();
                    reply.accept(notificationStatus(requestId).toString());
                    return;
                case "status":
                    reply.accept(notificationStatus(requestId).toString());
                    return;
                case "clear-shortcuts":
                    NotificationHelper.clearShortcuts(this);
                    return;
                case "cancel-notify":
                    NotificationHelper.cancelNotification(this, json.optString("tag", ""));
                    return;
                case "remove-shortcut":
                    NotificationHelper.removeReplyShortcut(this, json.optString("sessionId", ""));
                    return;
                case "task-sync": {
                    JSONObject tasksJson = json.optJSONObject("tasks");

                    // A missing tasks object means keepAlive true and no tasks, which clears chat,
                    // import and read-aloud state.
                    boolean keepAlive = tasksJson == null || tasksJson.optBoolean("keepAlive", true);
                    ChatTask chat = null;
                    HistoryImportState importState = null;
                    ReadAloudItem tts = null;
                    if (tasksJson != null) {
                        JSONObject chatJson = tasksJson.optJSONObject("chat");
                        if (chatJson != null) {
                            chat = new ChatTask(chatJson.optInt("count", 1), chatJson.optString("sessionId", ""),
                                    chatJson.optString("title", ""), chatJson.optString("subtitle", ""), parseAvatar(chatJson.optJSONObject("avatar")));
                        }
                        JSONObject importJson = tasksJson.optJSONObject("importTask");
                        if (importJson != null) {
                            importState = new HistoryImportState(importJson.optString("title", ""),
                                    importJson.optString("subtitle", ""), importJson.optInt("progress", 0),
                                    importJson.optInt("max", 0), importJson.optBoolean("indeterminate", true));
                        }
                        JSONObject ttsJson = tasksJson.optJSONObject("tts");
                        if (ttsJson != null) {
                            tts = new ReadAloudItem(ttsJson.optString("title", ""),
                                    ttsJson.optString("subtitle", ""), ttsJson.optBoolean("playing", false),
                                    ttsJson.optBoolean("paused", false), parseAvatar(ttsJson.optJSONObject("avatar")));
                        }
                    }
                    setTaskState(this.taskStateValue.withTasks(keepAlive, chat, importState, tts));
                    return;
                }
                case "clear-all-alerts": {
                    // Cancels each tracked tag under notification id 2000 and then empties the
                    // set. Without a NotificationManager it breaks out and leaves the set
                    // unchanged.
                    ConcurrentHashMap.KeySetView<String, ?> tags = NotificationHelper.activeTags;
                    NotificationManager manager = getSystemService(NotificationManager.class);
                    if (manager == null) {
                        break;
                    }
                    for (String tag : tags) {
                        manager.cancel(tag, 2000);
                    }
                    tags.clear();
                    return;
                }
                case "open-notification-settings":
                    openNotificationSettings();
                    return;
                default:
                    break;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Creates and configures a new WebView and returns false when none can be created, after
     * showing the error screen. Per-WebView state such as readiness, script handle and last width
     * is reset here, so loadPage must call this after destroying the old view. The view is
     * inserted at index 0, beneath the splash.
     */
    public final boolean setupWebView() {
        WebView newWebView = WebViewHelper.createWebView(this, "main");
        if (newWebView == null) {
            this.webView = null;
            showError("系统 WebView 暂时不可用",
                    "系统 WebView 可能正在更新或未启用，请稍后重试，也可前往应用商店更新 WebView 或在系统浏览器打开。",
                    true, true, true);
            return false;
        } else {
            this.webView = newWebView;
            this.nativeScriptRegistered = false;
            this.userScriptHandle = null;
            this.lastWidthDp = -1;
            this.pageReady = false;
            this.resetAfterResume = false;
            this.pageReadyAt = 0L;
            int normalBarColor = this.darkTheme ? Color.parseColor("#151517") : Color.WHITE;
            this.webView.setBackgroundColor(normalBarColor);
            this.webView.addOnLayoutChangeListener(new LayoutChangeListener(this));
            this.rootLayout.addView(this.webView, 0, new FrameLayout.LayoutParams(
                    -1, -1));
            WebView.setWebContentsDebuggingEnabled(false);
            WebSettings settings = this.webView.getSettings();
            settings.setJavaScriptEnabled(true);
            String userAgentString = settings.getUserAgentString();
            // Appends a marker to the default user agent; the unchanged default is kept in
            // userAgentString for the ChatBridge below.
            settings.setUserAgentString(userAgentString +
                    " DeepSeekLandNative/1");
            settings.setDomStorageEnabled(true);
            // File access is off, content access is on and mixed content is never allowed; scaling
            // and zoom are disabled and text zoom is fixed at 100 so layout depends only on the
            // viewport script.
            settings.setAllowFileAccess(false);
            settings.setAllowContentAccess(true);
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            settings.setMediaPlaybackRequiresUserGesture(false);
            settings.setSupportMultipleWindows(true);
            settings.setJavaScriptCanOpenWindowsAutomatically(false);
            settings.setUseWideViewPort(true);
            settings.setLoadWithOverviewMode(false);
            settings.setSupportZoom(false);
            settings.setBuiltInZoomControls(false);
            settings.setDisplayZoomControls(false);
            settings.setTextZoom(100);
            settings.setMinimumFontSize(1);
            settings.setMinimumLogicalFontSize(1);
            settings.setDefaultFontSize(16);
            settings.setDefaultFixedFontSize(13);
            settings.setStandardFontFamily("sans-serif");
            settings.setSansSerifFontFamily("sans-serif");
            settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
            this.webView.setInitialScale(0);

            if (this.webView != null) {
                try {
                    this.webView.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, true);
                } catch (Throwable ignored) {
                }
            }
            // The render decision is made once per WebView and applied before any page loads; its
            // Chromium major also feeds showConnectionError.
            RenderModeDecision modeOutcome = resolveRenderMode(settings.getUserAgentString());
            this.softwareRender = modeOutcome.softwareRender;
            this.renderReason = modeOutcome.reason;
            this.chromiumMajor = modeOutcome.chromiumMajor;
            WebViewHelper.applyLayerType(this.webView, this.softwareRender);
            DiagnosticLogger logger = DiagnosticLogger.instance;
            if (logger != null) {
                logger.setMode(WebViewHelper.getUserRenderMode(this));
                boolean software = this.softwareRender;
                synchronized (logger.modeLock) {
                    logger.modeOverridden = true;
                    logger.softwareRender = software;
                }
                // Multi-process state is probed only when both helper checks report the feature;
                // any failure is recorded as false.
                if (WebViewHelper.isFeatureEnabled(WebViewFeature.MULTI_PROCESS)) {
                    boolean multiProcess;
                    try {
                        if (WebViewFeature.isFeatureSupported(WebViewFeature.MULTI_PROCESS)) {
                            multiProcess = WebViewCompat.isMultiProcessEnabled();
                        } else {
                            multiProcess = false;
                        }
                    } catch (Throwable ignored) {
                        multiProcess = false;
                    }
                    logger.multiProcess = multiProcess;
                }
            }
            WebViewHelper.applyDarkMode(settings, false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                PlatformCalls.disallowForceDark(this.webView);
            }
            CookieManager.getInstance().setAcceptCookie(true);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView,
                    false);
            this.webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
            WebViewHelper.applyRendererClient(this.webView,
                    new WebViewRenderWatchdog(0, this));

            this.webView.setWebViewClient(new PageWebViewClient(0, this));
            this.webView.setWebChromeClient(new ChromeClient(0, this));
            this.webView.setDownloadListener(
                    new DownloadStartListener(this));

            // Missing assets throw IllegalStateException from loadAsset, so the cache is filled
            // only after a successful read.
            String nextNativeScript = cachedNativeScript;
            if (nextNativeScript == null) {
                nextNativeScript = loadAsset("native.js",
                        "Missing browser integration");
                cachedNativeScript = nextNativeScript;
            }
            this.nativeScript = nextNativeScript;
            String viewportScriptCache =
                    cachedViewportScript;
            if (viewportScriptCache == null) {
                viewportScriptCache =
                        loadAsset("viewport.js", "Missing viewport integration");
                cachedViewportScript = viewportScriptCache;
            }
            this.viewportScript = viewportScriptCache;
            // Registers the document-start script for the current width without running it, since
            // no page is loaded yet.
            refreshNativeScript(viewportWidth(), false);
            // The login dialog and ChatBridge outlive WebView rebuilds: they are created once and
            // reused by later setupWebView calls.
            if (this.phoneLoginDialog == null) {
                this.phoneLoginDialog = new PhoneLoginDialog(this);
            }
            if (this.chatBridge == null) {
                String userAgent = userAgentString == null || userAgentString.isEmpty()
                        ? WebViewHelper.getUserAgent(this, null) : userAgentString;
                this.chatBridge = new ChatBridge(this,
                        this.phoneLoginDialog, userAgent);
            }
            // With the message-listener feature, five named channels are each limited to the chat
            // origin. Without it, a ChannelBridge wired to this activity's handlers is used, and
            // telemetry records which mode was chosen.
            if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
                DiagnosticLogger bridgeLogger = DiagnosticLogger.instance;
                if (bridgeLogger != null) {
                    bridgeLogger.bridgeMode = "modern";
                }
                WebViewCompat.addWebMessageListener(this.webView,
                        "LandApp", Collections.singleton("https://web.nimbus.example"), new ActivityEventHandler(5, this));

                WebViewCompat.addWebMessageListener(this.webView, "LandNative",
                        Collections.singleton("https://web.nimbus.example"), new ActivityEventHandler(6, this));

                WebViewCompat.addWebMessageListener(this.webView, "LandNotify",
                        Collections.singleton("https://web.nimbus.example"), new ActivityEventHandler(7, this));
                // The native script is registered once per WebView at this point;
                // nativeScriptRegistered records that it was.
                if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
                    this.nativeScriptRegistered = true;
                    WebViewCompat.addDocumentStartJavaScript(this.webView, this.nativeScript,
                            Collections.singleton("https://web.nimbus.example"));
                }
                WebViewCompat.addWebMessageListener(this.webView, "LandHistory", Collections.singleton("https://web.nimbus.example"), new ActivityEventHandler(8, this));
                WebViewCompat.addWebMessageListener(this.webView, "LandPhone", Collections.singleton("https://web.nimbus.example"), new ActivityEventHandler(9, this));
            } else {
                DiagnosticLogger bridgeLogger = DiagnosticLogger.instance;
                if (bridgeLogger != null) {
                    bridgeLogger.bridgeMode = "legacy";
                }
                this.legacyBridge = new ChannelBridge(
                        new MainActivityConsumer(this, 1),
                        new MainActivityConsumer(this, 2),
                        new MainActivityConsumer(this, 3),
                        new MainActivityTaskRunner(this, 1),
                        new ActivityConsumer(this, 1),
                        new MainActivityConsumer(this, 0)
                );
            }
            return true;
        }
    }

    /**
     * Reads an asset completely in 8 KiB chunks and decodes it as UTF-8. An I/O failure is
     * rethrown as IllegalStateException with the given message. Both streams are closed on every
     * path, and exceptions thrown while closing are attached as suppressed.
     */
    public final String loadAsset(String assetName, String failureMessage) {
        try {
            InputStream inputStream = getAssets().open(assetName);
            try {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    while (true) {
                        int read = inputStream.read(buffer);
                        if (read == -1) {
                            break;
                        }
                        byteArrayOutputStream.write(buffer, 0, read);
                    }
                    String text = byteArrayOutputStream.toString(StandardCharsets.UTF_8.name());
                    byteArrayOutputStream.close();
                    inputStream.close();
                    return text;
                } catch (Throwable readError) {
                    try {
                        byteArrayOutputStream.close();
                    } catch (Throwable closeError) {
                        readError.addSuppressed(closeError);
                    }
                    throw readError;
                }
            } catch (Throwable streamError) {
                try {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (Throwable closeError) {
                            streamError.addSuppressed(closeError);
                        }
                    }
                    throw streamError;
                } catch (IOException e) {
                    throw new IllegalStateException(failureMessage, e);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(failureMessage, e);
        }
    }

    /**
     * Tells a chat page whether the app is in the background. It always sets
     * window.__landAppHidden, then calls the lifecycle hook if present, or else dispatches a
     * 'land-app-lifecycle' event carrying the same flag.
     */
    public final void dispatchAppLifecycle(boolean background) {
        if (this.webView == null || isDestroyed() || isFinishing()) {
            return;
        }
        String url = this.webView.getUrl();
        if (url == null || !isBetaUri(Uri.parse(url))) {
            return;
        }
        String bg = background ? "true" : "false";
        this.webView.evaluateJavascript(
                "(function(){try{"
                        + "window.__landAppHidden=" + bg + ";"
                        + "if(typeof window.__landAppLifecycle==='function')"
                        + "window.__landAppLifecycle(" + bg + ");"
                        + "else window.dispatchEvent(new CustomEvent("
                        + "'land-app-lifecycle',{detail:{background:" + bg + "}}));"
                        + "}catch(e){}"
                        + "})()",
                null);
    }
}
