package app.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.UUID;

import androidx.activity.DeferredTask;

import support.RequestChecks;

import land.deepseek.app.MainActivity;

import org.json.JSONObject;

import androidx.webkit.ScriptHandler;

/**
 * One client serves two screens, chosen by kind. Every cast of target depends on kind matching the
 * target's type, and a mismatch throws ClassCastException.
 */
public final class PageWebViewClient extends WebViewClient {
    // 0: main page (target is a MainActivity), otherwise phone login (target is a PhoneLoginDialog)
    public final int kind;
    public final Object target;

    public PageWebViewClient(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Returning null lets WebView fetch from the network. Any exception while routing is swallowed
     * and also yields null.
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
        switch (this.kind) {
            case 0:
                BundledShell bundledShell = ((MainActivity) this.target).bundledShell;
                WebResourceResponse intercept = null;
                if (bundledShell != null) {
                    SharedPreferences preferences = (SharedPreferences) bundledShell.prefs;
                    if (webResourceRequest != null) {
                        try {
                            if (webResourceRequest.getUrl() != null && MainActivity.isChatUri(webResourceRequest.getUrl())) {
                                Uri url = webResourceRequest.getUrl();
                                String h = RequestChecks.header(webResourceRequest.getRequestHeaders(), "X-Land-Shell");
                                // Only the presence of a Range header matters, not its value.
                                boolean z2 = RequestChecks.header(webResourceRequest.getRequestHeaders(), "Range") != null;
                                String method = webResourceRequest.getMethod();
                                String url2 = url.getPath();
                                String encodedPath = url.getEncodedPath();
                                String revision = bundledShell.loadRevision();
                                // The retired flag is true only when a revision is loaded and it
                                // equals the revision stored under "retired". A null revision
                                // always routes as not retired.
                                int e = RequestChecks.routeShellRequest(method, url2, encodedPath, z2, h, revision != null && revision.equals(preferences.getString("retired", "")), (String) bundledShell.basePath, webResourceRequest.isForMainFrame());
                                if (e == 3) {
                                    String revision2 = bundledShell.loadRevision();
                                    if (revision2 != null) {
                                        // commit() writes synchronously, so the very next request
                                        // already sees the retired revision.
                                        preferences.edit().putString("retired", revision2).commit();
                                    }
                                    intercept = BundledShell.noContentResponse();
                                } else if (e == 4) {
                                    // This inline page unregisters every service worker, deletes
                                    // all Cache Storage entries and POSTs land-shell-reset with
                                    // X-Land-Shell set to network. Then it replaces the location
                                    // with the same-origin "next" parameter, or "./" when that is
                                    // missing, invalid or cross-origin. The 5 second timer forces
                                    // navigation if any promise hangs, and the left flag keeps
                                    // go() from navigating twice.
                                    intercept = BundledShell.buildResponse("text/html", "utf-8", new ByteArrayInputStream("<!doctype html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"><meta name=\"color-scheme\" content=\"light dark\"><style>html,body{margin:0;height:100%;background:Canvas}</style></head><body><script>(function(){var target='./';try{var next=new URLSearchParams(location.search).get('next');if(next){var url=new URL(next,location.href);if(url.origin===location.origin)target=url.href;}}catch(e){}var left=false;function go(){if(left)return;left=true;location.replace(target);}function quiet(p){return Promise.resolve(p).then(function(){},function(){});}var workers=navigator.serviceWorker&&navigator.serviceWorker.getRegistrations?navigator.serviceWorker.getRegistrations().then(function(list){return Promise.all(list.map(function(r){return r.unregister();}));}):null;var stores=window.caches?caches.keys().then(function(keys){return Promise.all(keys.map(function(k){return caches.delete(k);}));}):null;Promise.all([quiet(workers),quiet(stores)]).then(function(){return quiet(fetch('land-shell-reset',{method:'POST',cache:'no-store',headers:{'X-Land-Shell':'network'}}));}).then(go,go);setTimeout(go,5000);})();</script></body></html>".getBytes(StandardCharsets.UTF_8)));
                                } else if (e == 5) {
                                    // The value is stored as the string "23" and is written
                                    // synchronously.
                                    preferences.edit().putString("reset-version", String.valueOf(23)).commit();
                                    intercept = BundledShell.noContentResponse();
                                } else if (e == 1 && bundledShell.loadRevision() != null) {
                                    String n = RequestChecks.relativeAssetPath(url.getPath(), (String) bundledShell.basePath);
                                    String str = null;
                                    if (n != null) {
                                        if (n.isEmpty() || n.equals("index.html")) {
                                            str = "web/index.html";
                                        } else if (RequestChecks.isBundledAsset(n)) {
                                            str = "web/".concat(n);
                                        }
                                    }
                                    if (str != null) {
                                        if ("web/index.html".equals(str)) {
                                            intercept = bundledShell.loadIndexHtml();
                                        } else {
                                            intercept = bundledShell.assetResponse(str);
                                        }
                                    }
                                }
                            }
                        } catch (Exception unused) {
                        }
                    }
                }
                // This records whether the latest main-frame load came from the bundled shell. It
                // is false whenever nothing was intercepted, including after an exception or with
                // no shell.
                if (webResourceRequest != null && webResourceRequest.isForMainFrame()) {
                    ((MainActivity) this.target).bundledWebHit = intercept != null;
                }
                return intercept;
            default:
                return super.shouldInterceptRequest(webView, webResourceRequest);
        }
    }

    @Override
    public void onPageCommitVisible(WebView webView, String str) {
        switch (this.kind) {
            case 1:
                if (((PhoneLoginDialog) this.target).isDeepseekUrl(str)) {
                    ((PhoneLoginDialog) this.target).injectProbe();
                }
                return;
            default:
                super.onPageCommitVisible(webView, str);
                return;
        }
    }

    @Override
    public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
        switch (this.kind) {
            case 0:
                DiagnosticLogger diagnosticLogger = DiagnosticLogger.instance;
                if (diagnosticLogger != null) {
                    // A null SslError is reported as error -1, with the path falling back to
                    // nativeRootPath.
                    int primaryError = sslError != null ? sslError.getPrimaryError() : -1;
                    String sslUrl = sslError != null ? sslError.getUrl() : null;
                    Uri parse = sslUrl != null ? Uri.parse(sslUrl) : null;
                    String path = parse != null && parse.getPath() != null ? parse.getPath() : ((MainActivity) this.target).nativeRootPath;
                    String str = "SSL_" + primaryError;
                    String normalizePath = LogSanitizer.normalizePath(path);
                    String str2 = "ssl primaryError=" + primaryError + " path=" + normalizePath;
                    diagnosticLogger.log("network", str2, "error");
                    diagnosticLogger.captureEvent("webview.ssl_error", null, "ssl", "error", str, primaryError, null, null, "WebSslError", path, str2);
                    LinkedHashMap linkedHashMap = new LinkedHashMap();
                    linkedHashMap.put("ssl_error", str);
                    diagnosticLogger.sendEvent("WebViewSslError", str2, "ssl_error", linkedHashMap);
                }
                // The handler is always cancelled here, so an SSL error always fails the load. It
                // is never allowed to proceed.
                sslErrorHandler.cancel();
                return;
            default:
                super.onReceivedSslError(webView, sslErrorHandler, sslError);
                return;
        }
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        boolean z = false;
        switch (this.kind) {
            case 0:
                // Returning true cancels the load. Non-https subframes are blocked. Main-frame
                // URLs outside beta are handed to openExternalLink, and beta URLs load in place.
                if (!webResourceRequest.isForMainFrame()) {
                    z = !"https".equals(webResourceRequest.getUrl().getScheme());
                } else if (!MainActivity.isBetaUri(webResourceRequest.getUrl())) {
                    ((MainActivity) this.target).openExternalLink(webResourceRequest.getUrl());
                    z = true;
                }
                return z;
            default:
                // The login view only keeps main-frame pages that pass PhoneLoginDialog's URL
                // check. Other pages are blocked with a status message and a logged event.
                if (webResourceRequest.isForMainFrame()) {
                    if (!((PhoneLoginDialog) this.target).isDeepseekUrl(webResourceRequest.getUrl().toString())) {
                        ((PhoneLoginDialog) this.target).setStatus("请在此页使用手机号或账号密码登录，完成后会自动返回。");
                        ((PhoneLoginDialog) this.target).logEvent(null, "nav", "blocked", "NON_OFFICIAL_NAV", null);
                        z = true;
                    }
                } else {
                    z = !"https".equals(webResourceRequest.getUrl().getScheme());
                }
                return z;
        }
    }

    @Override
    public final void onPageFinished(WebView webView, String str) {
        switch (this.kind) {
            case 0:
                // A null URL is parsed as an empty string so that Uri.parse never receives null.
                Uri parse = Uri.parse(str == null ? "" : str);
                if (!((MainActivity) this.target).connectionFailed && MainActivity.isBetaUri(parse)) {
                    MainActivity mainActivity = (MainActivity) this.target;
                    ChannelBridge channelBridge = mainActivity.legacyBridge;
                    if (channelBridge == null) {
                        // Without a channel bridge the native script is evaluated directly, but
                        // only when nativeScriptRegistered is false.
                        if (!mainActivity.nativeScriptRegistered && mainActivity.nativeScript != null) {
                            webView.evaluateJavascript(((MainActivity) this.target).nativeScript + ";if(typeof Event==='function')window.dispatchEvent(new Event('land-native-ready'));", null);
                        }
                    } else {
                        String str2 = mainActivity.nativeScript;
                        // ready is set before the asynchronous evaluation, so a second
                        // onPageFinished for the same port cannot inject the handshake again. The
                        // WebView's current URL is checked as well as the finished one, because
                        // the page may already have moved off beta.
                        if (channelBridge.port == null && !channelBridge.ready
                                && MainActivity.isBetaUri(Uri.parse(webView.getUrl() == null ? "" : webView.getUrl()))) {
                            channelBridge.ready = true;
                            int i = channelBridge.generation;
                            // The random UUID is a one-time token. The injected script accepts
                            // only a message whose data equals it and which carries a port, and
                            // then removes its listener. The generation current at injection time
                            // goes to WebMessageSender along with the token.
                            String uuid = UUID.randomUUID().toString();
                            String quote = JSONObject.quote("/beta");
                            // The script runs only in the top window of the quoted origin, on the
                            // mount path itself or below it. For example, "/beta" and "/beta/chat"
                            // pass but "/betax" does not. Each of the five bridge objects wraps
                            // its data as {channel,data} over the one port, and replies are
                            // dispatched by channel.
                            webView.evaluateJavascript("(function(){if(window!==window.top||location.origin!==" + JSONObject.quote("https://web.nimbus.example") + ")return;var mount=" + quote + ";if(mount&&location.pathname!==mount&&location.pathname.indexOf(mount+'/')!==0)return;function receive(e){if(e.data!==" + JSONObject.quote(uuid) + "||!e.ports||!e.ports[0])return;window.removeEventListener('message',receive);var port=e.ports[0],bridges={};['LandNative','LandApp','LandNotify','LandPhone','LandHistory'].forEach(function(name){bridges[name]=window[name]={postMessage:function(data){port.postMessage(JSON.stringify({channel:name,data:data}));},onmessage:null};});port.onmessage=function(e){var m=JSON.parse(e.data),b=bridges[m.channel];if(b&&b.onmessage)b.onmessage({data:m.data});};port.start();" + str2 + ";window.dispatchEvent(new Event('land-native-ready'));}window.addEventListener('message',receive);})()", new WebMessageSender(channelBridge, i, webView, uuid));
                        }
                    }
                    MainActivity mainActivity2 = (MainActivity) this.target;
                    if (mainActivity2.invitedLaunch) {
                        mainActivity2.invitedLaunch = false;
                        // touches ApkChannelReader so it is initialized before locking on it
                        byte[] magic = ApkChannelReader.APK_SIG_MAGIC;
                        // Clearing "pending" is serialized with other code holding the
                        // ApkChannelReader class lock. invitedLaunch is consumed first, so this
                        // runs once per launch.
                        synchronized (ApkChannelReader.class) {
                            SharedPreferences invitation = mainActivity2.getSharedPreferences("personal-invitation", Context.MODE_PRIVATE);
                            if (!invitation.getString("pending", "").isEmpty()) {
                                invitation.edit().putString("pending", "").apply();
                            }
                        }
                    }
                    WebViewHelper.executor.execute(new TaskRunnable(0));
                    ((MainActivity) this.target).updateManager.checkForUpdate(false);
                    MainActivity mainActivity3 = (MainActivity) this.target;
                    mainActivity3.applySystemTheme(ThemeUtils.isNightMode(mainActivity3.getResources().getConfiguration().uiMode));
                    ((MainActivity) this.target).scheduleLaunchReset(parse, ((MainActivity) this.target).blankRetryCount > 0 ? 10000L : 12000L);
                }
                return;
            default:
                PhoneLoginDialog phoneLoginDialog = (PhoneLoginDialog) this.target;
                if (phoneLoginDialog.isDeepseekUrl(str)) {
                    phoneLoginDialog.injectProbe();
                    WebViewHelper.executor.execute(new TaskRunnable(0));
                    if (phoneLoginDialog.redirectedToSignIn && str.contains("/sign_in")) {
                        phoneLoginDialog.redirectedToSignIn = false;
                        phoneLoginDialog.showWebView();
                    }
                }
                return;
        }
    }

    @Override
    public final void onPageStarted(WebView webView, String str, Bitmap bitmap) {
        switch (this.kind) {
            case 0:
                MainActivity mainActivity = (MainActivity) this.target;
                // Per-load flags and timers are reset first, so the state of the previous page
                // cannot affect this load.
                mainActivity.connectionFailed = false;
                mainActivity.errorDismissed = false;
                mainActivity.pageCommitted = false;
                mainActivity.firstContentShown = false;
                mainActivity.cancelLaunchReset();
                mainActivity.cancelPendingCheck();
                Uri parse = Uri.parse(str == null ? "" : str);
                // nativeRootPath defaults to "/". Later error reports use it when a request has no
                // usable path.
                mainActivity.nativeRootPath = parse.getPath() == null ? "/" : parse.getPath();
                if (MainActivity.isBetaUri(parse)) {
                    mainActivity.lastUrl = str;
                }
                mainActivity.splashLayout.setVisibility(View.GONE);
                mainActivity.downloadExporter.discardDownload();
                ChannelBridge channelBridge = mainActivity.legacyBridge;
                if (channelBridge != null) {
                    channelBridge.closePort();
                }
                TaskState bundledShell = mainActivity.taskStateValue;
                // Only keepAlive is kept, and the other three state fields are cleared for
                // the new page.
                mainActivity.setTaskState(bundledShell.withTasks(bundledShell.keepAlive, null, null, null));
                if (mainActivity.viewportScript != null && MainActivity.isBetaUri(parse)) {
                    int width = mainActivity.viewportWidth();
                    mainActivity.refreshNativeScript(width, false);
                    webView.evaluateJavascript(mainActivity.buildNativeScript(width), null);
                }
                if (MainActivity.isBetaUri(parse)) {
                    mainActivity.scheduleLaunchReset(parse, 20000L);
                }
                return;
            default:
                PhoneLoginDialog phoneLoginDialog = (PhoneLoginDialog) this.target;
                phoneLoginDialog.loadFailed = false;
                phoneLoginDialog.reloadButton.setVisibility(View.GONE);
                View actionView = phoneLoginDialog.refText;
                if (actionView != null) {
                    actionView.setVisibility(View.GONE);
                }
                phoneLoginDialog.setStatus("完成官网登录后会自动返回。");
                phoneLoginDialog.lastDocumentId = -1L;
                phoneLoginDialog.lastEventSeq = 0;
                phoneLoginDialog.lastProbeTime = 0L;
                // While verifying, the page stays invisible behind the cover while it loads.
                if (phoneLoginDialog.verifying) {
                    webView.setVisibility(View.INVISIBLE);
                    phoneLoginDialog.verifyingText.setVisibility(View.VISIBLE);
                    phoneLoginDialog.progressBar.setVisibility(View.INVISIBLE);
                } else {
                    phoneLoginDialog.progressBar.setVisibility(View.VISIBLE);
                }
                return;
        }
    }

    @Override
    public final void onReceivedHttpError(WebView webView, WebResourceRequest webResourceRequest, WebResourceResponse webResourceResponse) {
        switch (this.kind) {
            case 0:
                // A null response counts as status 0 and is never reported.
                int statusCode = webResourceResponse != null ? webResourceResponse.getStatusCode() : 0;
                if (statusCode >= 400 && webResourceRequest != null) {
                    Uri url = webResourceRequest.getUrl();
                    String path = url != null && url.getPath() != null ? url.getPath() : ((MainActivity) this.target).nativeRootPath;
                    if (webResourceRequest.isForMainFrame()) {
                        MainActivity mainActivity = (MainActivity) this.target;
                        mainActivity.cancelLaunchReset();
                        MainActivity.showConnectionError((MainActivity) this.target);
                        DiagnosticLogger diagnosticLogger2 = DiagnosticLogger.instance;
                        if (diagnosticLogger2 != null) {
                            diagnosticLogger2.logInfo("webview", "main_http_error status=" + statusCode);
                            diagnosticLogger2.captureEvent("webview.main_error", null, "main_http", "error", "HTTP_" + statusCode, statusCode, null, null, "WebHttpError", path, null);
                        }
                    } else if (url != null && MainActivity.isBetaUri(url)
                            && (path == null || (!path.contains("/api/telemetry") && !path.contains("/glitchtip/")))
                            && (path == null || (!path.startsWith("/api/") && !path.contains("/api/")))) {
                        DiagnosticLogger diagnosticLogger = DiagnosticLogger.instance;
                        if (diagnosticLogger != null) {
                            diagnosticLogger.onSubResourceError(statusCode, "sub_http", "HTTP_" + statusCode, path, null);
                        }
                    }
                }
                return;
            default:
                // Only main-frame responses of 400 or above fail the login page.
                if (webResourceRequest.isForMainFrame() && webResourceResponse.getStatusCode() >= 400) {
                    int statusCode2 = webResourceResponse.getStatusCode();
                    ((PhoneLoginDialog) this.target).state = "http_error";
                    ((PhoneLoginDialog) this.target).logEvent(statusCode2, "page_load", "error", "HTTP_" + statusCode2, null);
                    ((PhoneLoginDialog) this.target).showError("官网登录页暂时无法打开，请重新加载。");
                }
                return;
        }
    }

    @Override
    public final void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
        switch (this.kind) {
            case 0:
                // Errors from any WebView other than the current main one are ignored.
                if (webView == ((MainActivity) this.target).webView) {
                    int errorCode = webResourceError != null ? webResourceError.getErrorCode() : -1;
                    String obj = (webResourceError == null || webResourceError.getDescription() == null) ? "" : webResourceError.getDescription().toString();
                    Uri url = webResourceRequest != null ? webResourceRequest.getUrl() : null;
                    String path = url != null && url.getPath() != null ? url.getPath() : ((MainActivity) this.target).nativeRootPath;
                    if (webResourceRequest != null && webResourceRequest.isForMainFrame()) {
                        // Code -3 never shows the error page. Code -1 shows it only when the
                        // description lacks ERR_ABORTED and the failed URL matches the WebView's
                        // current URL, or either URL is empty. Any other code always shows it. For
                        // example, -1 with "net::ERR_ABORTED" is ignored, while -2 shows the
                        // error.
                        boolean unknownError = errorCode == -1 || errorCode == -3;
                        boolean z = obj != null && obj.toUpperCase(Locale.ROOT).contains("ERR_ABORTED");
                        String url2 = webView != null ? webView.getUrl() : null;
                        String uri = url != null ? url.toString() : "";
                        boolean z2 = (uri.isEmpty() || url2 == null || url2.isEmpty() || uri.equals(url2)) ? false : true;
                        if (errorCode != -3 && (!unknownError || (!z && !z2))) {
                            ((MainActivity) this.target).cancelLaunchReset();
                            MainActivity.showConnectionError((MainActivity) this.target);
                            DiagnosticLogger diagnosticLogger2 = DiagnosticLogger.instance;
                            if (diagnosticLogger2 != null) {
                                diagnosticLogger2.logInfo("webview", "main_error code=" + errorCode);
                                diagnosticLogger2.captureEvent("webview.main_error", null, "main_frame", "error", "WV_" + errorCode, errorCode, null, null, "WebResourceError", path, obj);
                            }
                        }
                    } else if (url != null && MainActivity.isBetaUri(url) && (path == null || (!path.contains("/api/telemetry") && !path.contains("/glitchtip/")))) {
                        DiagnosticLogger diagnosticLogger = DiagnosticLogger.instance;
                        if (diagnosticLogger != null) {
                            diagnosticLogger.onSubResourceError(errorCode, "sub_network", "WV_" + errorCode, path, obj);
                        }
                    }
                }
                return;
            default:
                if (webResourceRequest.isForMainFrame()) {
                    int errorCode2 = webResourceError != null ? webResourceError.getErrorCode() : -1;
                    ((PhoneLoginDialog) this.target).state = "page_error";
                    ((PhoneLoginDialog) this.target).logEvent(errorCode2, "page_load", "error", "WV_" + errorCode2, null);
                    ((PhoneLoginDialog) this.target).showError("连接失败，请检查网络后重试。");
                    Log.i("LandPhoneLogin", "page error=" + errorCode2);
                }
                return;
        }
    }

    @Override
    public final boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail renderProcessGoneDetail) {
        switch (this.kind) {
            case 0:
                // A WebView that is not the current one is destroyed. Returning true still keeps
                // the app process alive.
                if (webView == null || webView != ((MainActivity) this.target).webView) {
                    WebViewHelper.destroyWebView(webView);
                    return true;
                }
                ((MainActivity) this.target).cancelLaunchReset();
                ((MainActivity) this.target).cancelPendingCheck();
                ((MainActivity) this.target).errorDismissed = false;
                long elapsedRealtime = SystemClock.elapsedRealtime();
                MainActivity mainActivity = (MainActivity) this.target;
                long j = mainActivity.pageReadyAt;
                // The crash and kill counters reset when the page had been ready for at least 15 s
                // before this loss. For example, ready at 100000 ms and gone at 116000 ms means
                // both counts start from zero.
                if (j > 0 && elapsedRealtime - j >= 15000) {
                    RateWindow rateWindow = mainActivity.renderGoneWindow;
                    rateWindow.crashCount = 0;
                    rateWindow.killCount = 0;
                }
                boolean z = renderProcessGoneDetail != null && renderProcessGoneDetail.didCrash();
                int rendererPriorityAtExit = renderProcessGoneDetail != null ? renderProcessGoneDetail.rendererPriorityAtExit() : -1;
                MainActivity mainActivity2 = (MainActivity) this.target;
                boolean softwareRender = mainActivity2.softwareRender;
                boolean resumed = mainActivity2.resumed;
                RateWindow window = mainActivity2.renderGoneWindow;
                StatusHolder decideOnRender;
                // A crash is always counted, and more than 2 recent crashes gives level 3.
                // Otherwise the level is 1 when resumed and 2 when in the background. A kill is
                // counted only while resumed, and more than 3 gives level 3. Background kills
                // always defer at level 2.
                if (z) {
                    int crashes = window.crashCount = RateWindow.recordTimestamp(window.recentCrashes, window.crashCount, elapsedRealtime);
                    boolean fallback = !softwareRender;
                    if (crashes > 2) {
                        decideOnRender = new StatusHolder(3, fallback, softwareRender);
                    } else {
                        decideOnRender = new StatusHolder(resumed ? 1 : 2, fallback, false);
                    }
                } else if (!resumed) {
                    decideOnRender = new StatusHolder(2, false, false);
                } else if ((window.killCount = RateWindow.recordTimestamp(window.recentKills, window.killCount, elapsedRealtime)) > 3) {
                    decideOnRender = new StatusHolder(3, false, false);
                } else {
                    decideOnRender = new StatusHolder(1, false, false);
                }
                String owner = ((MainActivity) this.target).resolveWebViewVersion();
                int level = decideOnRender.level;
                boolean fallbackActive = decideOnRender.critical;
                String webViewModeName;
                // Only levels 1 to 3 are ever built above, so the throw is reached only if a new
                // level is added without a name.
                if (fallbackActive && level == 1) {
                    webViewModeName = "fallback_sw";
                } else if (fallbackActive && level == 2) {
                    webViewModeName = "fallback_sw_defer_bg";
                } else if (level != 1) {
                    if (level != 2) {
                        if (level != 3) {
                            throw null;
                        }
                        webViewModeName = "circuit_break";
                    } else {
                        webViewModeName = "defer_bg";
                    }
                } else {
                    webViewModeName = "rebuild";
                }
                String renderMode = WebViewHelper.getUserRenderMode((MainActivity) this.target);
                // A crash while the preference is hardware switches the preference to auto. The
                // logger mode is switched too, so the report below matches.
                boolean hardwareOverCrash = z && "hardware".equals(app.compat.RenderModes.normalizeRenderMode(renderMode));
                if (hardwareOverCrash) {
                    WebViewHelper.setUserRenderMode((MainActivity) this.target, "auto");
                    ((MainActivity) this.target).showToast("硬件加速异常，已自动切回兼容渲染");
                }
                if (decideOnRender.critical) {
                    WebViewHelper.recordSoftwareFallback((MainActivity) this.target, "main", owner);
                } else if (z) {
                    MainActivity mainActivity3 = (MainActivity) this.target;
                    // This label applies only when the fallback was actually cleared and the loss
                    // reached level 3.
                    if (mainActivity3.softwareRender && WebViewHelper.resetSoftwareFallback(mainActivity3, "main", owner, decideOnRender.agreement) && decideOnRender.level == 3) {
                        webViewModeName = "clear_sw_circuit_break";
                    }
                }
                DiagnosticLogger diagnosticLogger = DiagnosticLogger.instance;
                if (diagnosticLogger != null) {
                    if (hardwareOverCrash) {
                        diagnosticLogger.setMode("auto");
                    }
                    diagnosticLogger.onRenderProcessGone("main", z, rendererPriorityAtExit, webViewModeName);
                }
                // Everything bound to the dead WebView is torn down before it is destroyed: the
                // user script, the bridge port, the chat bridge and any pending download. Then the
                // reference is cleared so nothing reaches the destroyed view.
                ScriptHandler scriptHandle = ((MainActivity) this.target).userScriptHandle;
                if (scriptHandle != null) {
                    try {
                        scriptHandle.remove();
                    } catch (Throwable unused) {
                    }
                    ((MainActivity) this.target).userScriptHandle = null;
                }
                ChannelBridge channelBridge = ((MainActivity) this.target).legacyBridge;
                if (channelBridge != null) {
                    channelBridge.closePort();
                    ((MainActivity) this.target).legacyBridge = null;
                }
                ChatBridge chatBridge = ((MainActivity) this.target).chatBridge;
                if (chatBridge != null) {
                    chatBridge.reset();
                }
                DownloadExporter downloadExporter = ((MainActivity) this.target).downloadExporter;
                if (downloadExporter != null) {
                    downloadExporter.discardDownload();
                }
                WebViewHelper.destroyWebView(webView);
                MainActivity mainActivity4 = (MainActivity) this.target;
                mainActivity4.webView = null;
                mainActivity4.webViewPaused = false;
                TaskState bundledShell = mainActivity4.taskStateValue;
                mainActivity4.setTaskState(bundledShell.withTasks(bundledShell.keepAlive, null, null, null));
                String resolveStartUrl = ((MainActivity) this.target).resolveStartUrl();
                // Level 2 waits for a later resume via pendingRestart. Level 1 rebuilds on the
                // next layout pass. Level 3 stops retrying and shows the error with the start URL
                // kept for the retry button.
                if (decideOnRender.level == 2) {
                    MainActivity mainActivity5 = (MainActivity) this.target;
                    mainActivity5.pendingRestart = true;
                    mainActivity5.pendingUrl = resolveStartUrl;
                } else if (decideOnRender.level == 1) {
                    ((MainActivity) this.target).rootLayout.post(new DeferredTask(this, resolveStartUrl, 8));
                } else {
                    MainActivity mainActivity6 = (MainActivity) this.target;
                    mainActivity6.pendingRestart = false;
                    mainActivity6.pendingUrl = resolveStartUrl;
                    mainActivity6.showError("页面渲染异常", "系统 WebView 渲染进程连续中断，请点下方重试；若反复出现，可更新系统 WebView 或在系统浏览器打开。", true, true, true);
                }
                return true;
            default:
                // The dialog's reference is cleared before destroying the view. Returning true
                // keeps the app process alive in every case.
                if (webView != null && webView == ((PhoneLoginDialog) this.target).webView) {
                    boolean z2 = renderProcessGoneDetail != null && renderProcessGoneDetail.didCrash();
                    int rendererPriorityAtExit2 = renderProcessGoneDetail != null ? renderProcessGoneDetail.rendererPriorityAtExit() : -1;
                    PendingRequest webViewInfo = WebViewHelper.getWebViewPackageInfo(((PhoneLoginDialog) this.target).activity);
                    String str = "close";
                    // A crash while already rendering in software tries to clear the software
                    // fallback. A crash in hardware rendering turns the fallback on. A kill changes
                    // neither, and the dialog is always closed.
                    if (z2) {
                        PhoneLoginDialog phoneLoginDialog = (PhoneLoginDialog) this.target;
                        if (phoneLoginDialog.webViewCompatible) {
                            if (WebViewHelper.resetSoftwareFallback(phoneLoginDialog.activity, "phone_login", (String) webViewInfo.owner, false)) {
                                str = "clear_sw_close";
                            }
                        } else {
                            WebViewHelper.recordSoftwareFallback(phoneLoginDialog.activity, "phone_login", (String) webViewInfo.owner);
                            str = "fallback_sw_close";
                        }
                    }
                    DiagnosticLogger diagnosticLogger2 = DiagnosticLogger.instance;
                    if (diagnosticLogger2 != null) {
                        diagnosticLogger2.onRenderProcessGone("phone_login", z2, rendererPriorityAtExit2, str);
                    }
                    ((PhoneLoginDialog) this.target).logEvent(rendererPriorityAtExit2, "render", "failed", z2 ? "RENDER_CRASH" : "RENDER_KILLED", null);
                    ((PhoneLoginDialog) this.target).webView = null;
                    WebViewHelper.destroyWebView(webView);
                    ((PhoneLoginDialog) this.target).closeLogin(null, "登录页面已关闭，请重新开始。");
                } else {
                    WebViewHelper.destroyWebView(webView);
                }
                return true;
        }
    }
}
