/*
 * Shows a full-screen dialog that loads the sign-in page in a WebView, runs a bundled login script
 * in it, and answers one caller with a JSON string. start checks a small JSON request and stores
 * the caller's Consumer and id. openWindow then builds the layout, locks down the WebView
 * settings, starts the page load, and posts a probe task and an overall timeout on mainHandler.
 * Page-side results come back through ScriptResultCallback instances bound to this dialog. Every
 * exit goes through closeLogin, which clears the callback before calling it. All per-window state
 * sits in mutable fields that openWindow resets.
 */
package app.core;

import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.function.Consumer;

import insets.WindowInsetsHelper;
import insets.InsetsControllerApi30;
import insets.InsetsControllerLegacy;
import display.WindowSupport;
import land.deepseek.app.MainActivity;
import land.deepseek.app.beta.R;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import org.json.JSONObject;

public final class PhoneLoginDialog {
    /**
     * The only origin the page-side expressions act on, and the single origin the document-start
     * script is registered for.
     */
    private static final String ALLOWED_ORIGIN = "https://chat.deepseek.com";
    /**
     * Setting (in ThemeUtils.getPreferences) that points the official site at another origin, such
     * as https://127.0.0.1:8443; it defaults to ALLOWED_ORIGIN.
     */
    public static final String ORIGIN_KEY = "official_origin";
    /**
     * Requests longer than this many characters are dropped in start without any response.
     */
    private static final int MAX_MESSAGE = 512;
    private static final int COLOR_BRAND = 0xFF4D6BFE;
    /**
     * Lifetime of one login window: 9 × 60 × 1000 = 540000 ms, after which the DeferredLoginAction
     * posted by openWindow runs.
     */
    private static final int TOTAL_TIMEOUT_MS = 9 * 60 * 1000;
    public final MainActivity activity;
    public final PhoneLoginSupplier webViewSupplier;
    public final String loginScript;
    /**
     * Read once in the constructor; when true, openWindow also registers loginScript as a
     * document-start script for the official origin.
     */
    public final boolean documentStartScript;
    /**
     * All delayed work goes through this handler, so closeLogin can cancel every pending task with
     * one removeCallbacksAndMessages(null).
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Non-null while a window is open; start uses this to turn away a second request.
     */
    public Dialog dialog;
    public WebView webView;
    public TextView statusText;
    public TextView refText;
    public LinearLayout footer;
    public ProgressBar progressBar;
    public Button reloadButton;
    public Button checkButton;
    public TextView verifyingText;
    /**
     * Answered with one JSON string per accepted request; closeLogin nulls it before calling it.
     */
    public Consumer callback;
    public String loginId;
    /**
     * loginId without hyphens, cut to 16 characters, and used as the session tag in telemetry.
     */
    public String shortSessionId;
    /**
     * Makes exportSession run only once per window; openWindow clears it.
     */
    public boolean exportStarted;
    public boolean verifying;
    public boolean loadFailed;
    public boolean injected;
    public boolean webViewUnsafe;
    public boolean webViewCompatible;
    public boolean probeScheduled;
    /**
     * One-time guard for sending a failed page back to the sign-in page; the sign-in page's load
     * and openWindow clear it.
     */
    public boolean redirectedToSignIn;
    /**
     * Set when the activity is destroyed: release has closed the window for good and start
     * refuses every later request.
     */
    public boolean released;
    public long startTime;
    /**
     * -1 means no status document was seen yet; openWindow restores this value.
     */
    public long lastDocumentId = -1;
    public long lastProbeTime;
    public int lastEventSeq;
    public int failedAttempts;
    public String state = "init";

    public PhoneLoginDialog(MainActivity context) {
        PhoneLoginSupplier supplier = new PhoneLoginSupplier(context);
        boolean documentStartEnabled = WebViewHelper.isFeatureEnabled(WebViewFeature.DOCUMENT_START_SCRIPT);
        activity = context;
        webViewSupplier = supplier;
        documentStartScript = documentStartEnabled;
        String script;
        // Reads the whole script asset in 8 KiB chunks and decodes it as UTF-8. Any read failure
        // becomes an IllegalStateException, so construction fails instead of producing a dialog
        // without its script.
        try (InputStream input = context.getAssets().open("phone-login.js");
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
            script = output.toString(StandardCharsets.UTF_8.name());
        } catch (Exception error) {
            throw new IllegalStateException("Missing login module");
        }
        loginScript = script;
    }

    /** The official site's origin: the ORIGIN_KEY setting, else ALLOWED_ORIGIN. */
    public final String officialOrigin() {
        return ThemeUtils.getPreferences(activity).getString(ORIGIN_KEY, ALLOWED_ORIGIN);
    }

    /** The sign-in page on the official origin. */
    public final String signInUrl() {
        return officialOrigin() + "/sign_in";
    }

    /** loginScript called with the official origin, the only origin it acts on. */
    public final String probeScript() {
        return loginScript + "(" + JSONObject.quote(officialOrigin()) + ");";
    }

    /**
     * Accepts only the https scheme, the official origin's host and port (none and an explicit 443
     * are the same) and no user info. For example, an explicit :443 passes, while http, another
     * port or a user@ prefix fails.
     */
    public final boolean isDeepseekUrl(String value) {
        if (value == null) return false;
        Uri parsed = Uri.parse(value);
        Uri origin = Uri.parse(officialOrigin());
        return "https".equals(parsed.getScheme()) && "https".equals(origin.getScheme())
                && parsed.getHost() != null && parsed.getHost().equalsIgnoreCase(origin.getHost())
                && (parsed.getPort() == -1 ? 443 : parsed.getPort()) == (origin.getPort() == -1 ? 443 : origin.getPort())
                && parsed.getUserInfo() == null;
    }

    /**
     * Converts dp to pixels using the current display density, rounded; for example, 24 dp at
     * density 2.75 gives 66 px.
     */
    public final int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * One shared instance, posted to mainHandler by openWindow and removed together with all other
     * tasks in closeLogin.
     */
    public final WebProbeTask probeRunnable = new WebProbeTask(this);

    /**
     * A null request, an oversized one, a malformed id (it must be 1 to 80 letters, digits or
     * hyphens) or a type other than phone-login is ignored silently. A valid request that arrives
     * while a dialog exists gets an immediate error reply and leaves the open window untouched.
     */
    public final void start(String requestJson, Consumer response) {
        try {
            if (requestJson != null && requestJson.length() <= MAX_MESSAGE) {
                JSONObject parsed = new JSONObject(requestJson);
                String parsedId = parsed.optString("id");
                if (parsedId.matches("[A-Za-z0-9-]{1,80}") && "phone-login".equals(parsed.optString("type"))) {
                    if (dialog != null || released) {
                        response.accept(new JSONObject().put("id", parsedId).put("error", released
                                ? "无法打开手机登录窗口，请重试。" : "已有登录窗口，请先完成。").toString());
                        return;
                    }
                    callback = response;
                    loginId = parsedId;
                    openWindow();
                }
            }
        } catch (Exception nativeFailure) {
            // JSON errors and failures inside openWindow all end here. Only a failure of this
            // caller's own window closes it and answers it; an open window of another caller stays.
            if (callback == response) closeLogin(null, "无法打开手机登录窗口，请重试。");
        }
    }

    /**
     * INVISIBLE hides the WebView behind the verifying text but keeps its layout while the export
     * runs.
     */
    public final void showVerifying() {
        verifying = true;
        if (webView != null) webView.setVisibility(View.INVISIBLE);
        if (verifyingText != null) verifyingText.setVisibility(View.VISIBLE);
        if (progressBar != null) progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Restores the default verifying wording, so the next showVerifying starts from the initial
     * message.
     */
    public final void showWebView() {
        verifying = false;
        if (verifyingText != null) {
            verifyingText.setText("正在验证并返回本站");
            verifyingText.setVisibility(View.GONE);
        }
        if (webView != null) webView.setVisibility(View.VISIBLE);
    }

    /**
     * Updates only when the text differs. message must be non-null, because contentEquals is
     * called on it.
     */
    public final void setStatus(String message) {
        if (statusText != null && !message.contentEquals(statusText.getText()))
            statusText.setText(message);
    }

    /**
     * Returns at once when no DiagnosticLogger instance exists. Elapsed time is measured on the
     * monotonic clock from startTime and clamped at zero. Attempts are sent as null rather than 0
     * when no failures were counted.
     */
    public final void logEvent(Integer httpStatus, String nativeState, String result, String code, String reason) {
        DiagnosticLogger sink = DiagnosticLogger.instance;
        if (sink == null) return;
        long elapsed = 0L;
        if (startTime > 0L)
            elapsed = Math.max(0L, SystemClock.elapsedRealtime() - startTime);
        sink.logInfo("login", "phone " + nativeState + "=" + result + (code != null ? " " + code : ""));
        Long durationMs = elapsed;
        Integer attempts = failedAttempts > 0 ? failedAttempts : null;
        sink.captureEvent("login.phone", shortSessionId, nativeState, result, code, httpStatus,
                durationMs, attempts, null, null, reason);
    }

    /**
     * Needs the views built by openWindow, because progressBar, reloadButton and checkButton are
     * used without null checks. The WebView is revealed only when no export is in progress.
     */
    public final void showError(String message) {
        loadFailed = true;
        progressBar.setVisibility(View.INVISIBLE);
        setStatus(message);
        reloadButton.setVisibility(View.VISIBLE);
        checkButton.setEnabled(true);
        DiagnosticLogger sink = DiagnosticLogger.instance;
        if (refText != null && sink != null) {
            refText.setText("Ref · " + sink.shortLaunchId());
            refText.setVisibility(View.VISIBLE);
        }
        if (!verifying) showWebView();
    }

    public final void injectProbe() {
        // Runs only while the current page is on the allowed host. It records the probe time, and
        // the result goes to ScriptResultCallback with selector 1.
        if (webView != null && isDeepseekUrl(webView.getUrl())) {
            lastProbeTime = SystemClock.elapsedRealtime();
            WebView target = webView;
            target.evaluateJavascript(probeScript(), new ScriptResultCallback(this, target, 1));
        }
    }

    public final void exportSession() {
        // The page-side expression checks location.origin again and yields null when the origin
        // differs or window.__phoneProbe is missing. The result goes to ScriptResultCallback with
        // selector 0.
        if (webView != null && isDeepseekUrl(webView.getUrl()) && !exportStarted) {
            exportStarted = true;
            showVerifying();
            WebView target = webView;
            target.evaluateJavascript("location.origin==='" + officialOrigin()
                    + "'&&window.__phoneProbe?JSON.stringify(window.__phoneProbe.exportSession()):null",
                    new ScriptResultCallback(this, target, 0));
        }
    }
    
    public final void probeIdentity() {
        // Sends the request without waiting for an answer: no result callback is attached.
        if (webView != null && isDeepseekUrl(webView.getUrl()))
            webView.evaluateJavascript("if(location.origin==='" + officialOrigin()
                    + "'&&window.__phoneProbe)window.__phoneProbe.checkIdentity()", null);
    }
    /**
     * Takes and clears callback and loginId first, so a second closeLogin call sends nothing. It
     * then cancels all handler tasks, including the probe and the timeout, and tears down the
     * WebView and the dialog before replying.
     */
    public final void closeLogin(JSONObject nativeSession, String errorText) {
        Consumer response = callback;
        String responseId = loginId;
        callback = null;
        loginId = null;
        mainHandler.removeCallbacksAndMessages(null);
        probeScheduled = false;
        WebView closingWebView = webView;
        // Nulled before teardown, so the null checks in the other methods treat the window as
        // closed from here on.
        webView = null;
        if (closingWebView != null) {
            // Stop and detach the WebView's clients immediately; the WebView itself is destroyed below.
            try { closingWebView.stopLoading(); } catch (Throwable ignored) {}
            try { closingWebView.onPause(); } catch (Throwable ignored) {}
            try { closingWebView.setWebChromeClient(null); } catch (Throwable ignored) {}
            try { closingWebView.setDownloadListener(null); } catch (Throwable ignored) {}
            WebViewHelper.applyRendererClient(closingWebView, null);
            try { closingWebView.setWebViewClient(new RenderGoneWebViewClient()); } catch (Throwable ignored) {}
            
        }
        if (dialog != null) {
            dialog.setOnCancelListener(null);
            // A failed dismiss is swallowed, and the field is cleared either way.
            try { if (dialog.isShowing()) dialog.dismiss(); } catch (Exception ignored) {}
            dialog = null;
        }
        if (closingWebView != null) {
            // The WebView is destroyed at once if it was flagged unsafe or the activity is
            // finishing or destroyed. Otherwise it is handed to a task posted 240 ms later on the
            // main looper.
            if (webViewUnsafe || activity.isFinishing() || activity.isDestroyed()) WebViewHelper.destroyWebView(closingWebView);
            else new Handler(Looper.getMainLooper()).postDelayed(new androidx.activity.DeferredAction(4, closingWebView), 240);
        }
        if (response != null) {
            // Builds {"id":…,"nativeSession":{…}} on success and {"id":…,"error":…} otherwise.
            // Exceptions from building or delivering the reply are swallowed.
            try {
                JSONObject result = new JSONObject().put("id", responseId);
                if (nativeSession != null) result.put("nativeSession", nativeSession);
                else result.put("error", errorText);
                response.accept(result.toString());
            } catch (Exception ignored) {
            }
        }
    }

    public final void cancelLogin() {
        // Logs the cancel only while a request is still pending, so a cancel after close is not
        // recorded.
        if (callback != null) logEvent(null, "close", "cancelled", "USER_CANCEL", null);
        closeLogin(null, "已取消手机登录。");
    }

    /** Closes the window for good (the activity is going away); start refuses later requests. */
    public final void release() {
        released = true;
        cancelLogin();
    }

    /**
     * Re-probes after a resume: a probe that was pending while paused no longer blocks the next
     * one, and the page is probed at once unless the export already runs.
     */
    public final void refresh() {
        probeScheduled = false;
        if (webView != null && !exportStarted) injectProbe();
    }

    public final void openWindow() {
        // Resets every per-window flag and counter, so each window starts from a clean state.
        loadFailed = false;
        redirectedToSignIn = false;
        exportStarted = false;
        verifying = false;
        injected = false;
        lastDocumentId = -1L;
        lastEventSeq = 0;
        failedAttempts = 0;
        lastProbeTime = 0L;
        state = "init";
        String id = loginId;
        String compactId = "";
        // Example: id "ab12-cd34-ef56-7890-1122" becomes the 20-character "ab12cd34ef5678901122",
        // which is then cut to "ab12cd34ef567890".
        if (id != null) compactId = id.replace("-", "");
        shortSessionId = compactId;
        if (compactId.length() > 16) shortSessionId = shortSessionId.substring(0, 16);
        // Telemetry durations in logEvent are measured from this monotonic timestamp.
        startTime = SystemClock.elapsedRealtime();
        logEvent(null, "open", "started", null, null);
        ContextThemeWrapper themed = ThemeUtils.themedContext(activity);
        dialog = new Dialog(activity, ThemeUtils.isDark(activity) ? R.style.PhoneLoginDarkTheme : R.style.PhoneLoginTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        boolean dark = ThemeUtils.isDark(activity);
        int background = ThemeUtils.backgroundColor(activity);
        int secondaryColor = activity.getColor(ThemeUtils.isDark(activity)
                ? R.color.native_dark_secondary : R.color.native_light_secondary);
        FrameLayout root = new FrameLayout(themed);
        root.setBackgroundColor(background);
        LinearLayout column = new LinearLayout(themed);
        column.setOrientation(LinearLayout.VERTICAL);
        root.addView(column, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        FrameLayout webContainer = new FrameLayout(themed);
        webContainer.setBackgroundColor(background);
        // A throwing supplier is reported to telemetry and treated the same as a null WebView.
        try {
            webView = (WebView) webViewSupplier.get();
        } catch (Throwable failure) {
            DiagnosticLogger sink = DiagnosticLogger.instance;
            if (sink != null) sink.onWebViewInitError("phone_login", failure);
            webView = null;
        }
        if (webView == null) {
            logEvent(null, "open", "failed", "WEBVIEW_UNAVAILABLE", null);
            // Cleared before closeLogin so it does not try to dismiss a dialog that was never
            // shown; the caller receives the WebView-unavailable error.
            dialog = null;
            closeLogin(null, "系统 WebView 暂时不可用，请稍后重试。");
            return;
        }
        webView.setBackgroundColor(background);
        webContainer.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        verifyingText = new TextView(themed);
        verifyingText.setText("正在验证并返回本站");
        verifyingText.setGravity(Gravity.CENTER);
        verifyingText.setTextSize(16f);
        verifyingText.setTextColor(activity.getColor(ThemeUtils.isDark(activity)
                ? R.color.native_dark_text : R.color.native_light_text));
        verifyingText.setBackgroundColor(background);
        verifyingText.setPadding(dp(24), dp(24), dp(24), dp(24));
        verifyingText.setVisibility(View.GONE);
        verifyingText.setContentDescription("正在验证并返回本站");
        webContainer.addView(verifyingText, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Zero height with weight 1 gives the web area all the space above the footer.
        column.addView(webContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        footer = new LinearLayout(themed);
        footer.setOrientation(LinearLayout.VERTICAL);
        footer.setPadding(dp(20), dp(8), dp(12), dp(8));
        statusText = new TextView(themed);
        statusText.setTextSize(14f);
        statusText.setTextColor(secondaryColor);
        // Works here only because statusText has just been assigned; before that, setStatus does
        // nothing.
        setStatus("完成官网登录后会自动返回。");
        statusText.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        footer.addView(statusText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        refText = new TextView(themed);
        refText.setTextSize(11f);
        refText.setTypeface(Typeface.MONOSPACE);
        refText.setTextColor(secondaryColor);
        refText.setAlpha(0.55f);
        refText.setPadding(0, dp(2), 0, 0);
        refText.setVisibility(View.GONE);
        refText.setOnClickListener(new LoginPanelClickListener(this, 0));
        footer.addView(refText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout buttons = new LinearLayout(themed);
        buttons.setGravity(Gravity.CENTER_VERTICAL);
        Button backButton = new Button(themed);
        backButton.setText("返回应用");
        backButton.setTextSize(14f);
        backButton.setMinHeight(dp(48));
        backButton.setOnClickListener(new LoginPanelClickListener(this, 1));
        buttons.addView(backButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        reloadButton = new Button(themed);
        reloadButton.setText("重新加载");
        reloadButton.setTextSize(14f);
        reloadButton.setMinHeight(dp(48));
        reloadButton.setVisibility(View.GONE);
        reloadButton.setOnClickListener(new LoginPanelClickListener(this, 2));
        buttons.addView(reloadButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        checkButton = new Button(themed);
        checkButton.setText("检查并返回");
        checkButton.setTextSize(14f);
        checkButton.setMinHeight(dp(48));
        checkButton.setOnClickListener(new LoginPanelClickListener(this, 3));
        buttons.addView(checkButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        footer.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        column.addView(footer);
        progressBar = new ProgressBar(themed, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        progressBar.setProgressTintList(ColorStateList.valueOf(COLOR_BRAND));
        progressBar.setContentDescription("正在加载官网登录页");
        // A 2 dp bar added to root after the column, so it sits on top of the page along the top
        // edge.
        root.addView(progressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(2), Gravity.TOP));
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        WebView prioritized = webView;
        if (prioritized != null) {
            try { prioritized.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, true); } catch (Throwable ignored) {}
        }
        // Forwards the provider info to telemetry and stores the compatibility verdict in
        // webViewCompatible before applying it.
        PendingRequest webViewInfo = WebViewHelper.getWebViewPackageInfo(activity);
        DiagnosticLogger sink = DiagnosticLogger.instance;
        if (sink != null) sink.setWebInfo((String) webViewInfo.entry, (String) webViewInfo.owner);
        boolean compatible = webViewCompatible = WebViewHelper.selectRenderMode(activity, "phone_login",
                (String) webViewInfo.entry, (String) webViewInfo.owner,
                WebViewHelper.getUserAgent(activity, webView)).softwareRender;
        WebViewHelper.applyLayerType(webView, compatible);
        WebViewHelper.applyDarkMode(settings, dark);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !dark) androidx.lifecycle.PlatformCalls.disallowForceDark(webView);
        // Blocks file and content access, mixed content and script-opened or multiple windows.
        // First-party cookies stay on while third-party cookies are refused.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(false);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, false);
        if (documentStartScript)
            WebViewCompat.addDocumentStartJavaScript(webView, probeScript(), Collections.singleton(officialOrigin()));
        // Clients are installed before loadUrl, so the first navigation already goes through them.
        WebViewHelper.applyRendererClient(webView, new WebViewRenderWatchdog(1, this));
        webView.setWebChromeClient(new ChromeClient(1, this));
        webView.setWebViewClient(new PageWebViewClient(1, this));
        dialog.setContentView(root);
        dialog.setOnCancelListener(new DialogCancelListener(1, this));
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(background));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            WindowSupport.prepareEdgeToEdge(window);
            // Two controllers are built, one for each bar setting; both choose the API 30 or
            // legacy implementation by SDK level.
            ThemeUtils barsController = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? new InsetsControllerApi30(window) : new InsetsControllerLegacy(window);
            boolean lightBars = !dark;
            barsController.setLightStatusBars(lightBars);
            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? new InsetsControllerApi30(window) : new InsetsControllerLegacy(window))
                    .setLightNavigationBars(lightBars);
            DohClient insetsListener = new DohClient(1);
            WindowInsetsHelper.setInsetsListener(root, insetsListener);
        }
        // Starts the load, queues the probe to run on the next main-loop pass and arms the overall
        // timeout; closeLogin removes both tasks.
        webView.loadUrl(signInUrl());
        mainHandler.post(probeRunnable);
        mainHandler.postDelayed(new DeferredLoginAction(this, 1), TOTAL_TIMEOUT_MS);
    }
}
