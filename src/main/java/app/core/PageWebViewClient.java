/*
 * Routes one WebView's client callbacks to either the main activity or the phone-login dialog,
 * picking the branch from kind and casting target to match. For the main page it serves bundled
 * shell assets from chat URLs, keeps external and non-https loads out, injects the native bridge
 * script once a page finishes, and arms and cancels the launch-reset timer across page start,
 * finish and error. For the dialog it keeps navigation on accepted URLs, re-injects its probe and
 * shows errors. Both branches tear down and replace a WebView whose renderer died.
 */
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

public final class PageWebViewClient extends WebViewClient {
    // 0: main page (target is a MainActivity), otherwise phone login (target is a PhoneLoginDialog)
    public final int kind;
    /**
     * Cast to MainActivity or PhoneLoginDialog according to kind, so a mismatched pair fails with
     * a ClassCastException on the first callback.
     */
    public final Object target;

    /**
     * Nothing checks that kind and target agree. Only 0 selects the main-page branches, and
     * onPageCommitVisible acts only for 1, while the other callbacks treat every nonzero kind as
     * phone login.
     */
    public PageWebViewClient(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
        // Only kind 0 intercepts. A null result lets the WebView fetch from the network, which is
        // also what happens when any step below throws, since the catch swallows it.
        switch (this.kind) {
            case 0:
                BundledShell bundledShell = ((MainActivity) this.target).bundledShell;
                WebResourceResponse intercept = null;
                if (bundledShell != null) {
                    SharedPreferences preferences = bundledShell.prefs;
                    if (webResourceRequest != null) {
                        try {
                            // Only chat URIs are routed. The retired flag passed to
                            // routeShellRequest is true when the current bundled revision equals
                            // the one stored under "retired".
                            if (webResourceRequest.getUrl() != null && MainActivity.isChatUri(webResourceRequest.getUrl())) {
                                Uri url = webResourceRequest.getUrl();
                                String shellHeader = RequestChecks.header(webResourceRequest.getRequestHeaders(), "X-Land-Shell");
                                boolean hasRange = RequestChecks.header(webResourceRequest.getRequestHeaders(), "Range") != null;
                                String method = webResourceRequest.getMethod();
                                String path = url.getPath();
                                String encodedPath = url.getEncodedPath();
                                String revision = bundledShell.loadRevision();
                                int route = RequestChecks.routeShellRequest(method, path, encodedPath, hasRange, shellHeader, revision != null && revision.equals(preferences.getString("retired", "")), bundledShell.basePath, webResourceRequest.isForMainFrame());
                                // Route 3 stores the newest revision as retired and answers
                                // 204-style no content, so later requests see the retired flag.
                                if (route == 3) {
                                    String latestRevision = bundledShell.loadRevision();
                                    if (latestRevision != null) {
                                        preferences.edit().putString("retired", latestRevision).commit();
                                    }
                                    intercept = BundledShell.noContentResponse();
                                } else if (route == 4) {
                                    // Route 4 serves a page that unregisters every service worker
                                    // and deletes every Cache Storage entry, then POSTs
                                    // land-shell-reset with X-Land-Shell set to network. It then
                                    // replaces itself with the same-origin next query target, or
                                    // ./ otherwise. A 5000 ms timeout forces the redirect if those
                                    // promises stall, and the left flag keeps go from running
                                    // twice.
                                    intercept = BundledShell.buildResponse("text/html", "utf-8", new ByteArrayInputStream("<!doctype html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"><meta name=\"color-scheme\" content=\"light dark\"><style>html,body{margin:0;height:100%;background:Canvas}</style></head><body><script>(function(){var target='./';try{var next=new URLSearchParams(location.search).get('next');if(next){var url=new URL(next,location.href);if(url.origin===location.origin)target=url.href;}}catch(e){}var left=false;function go(){if(left)return;left=true;location.replace(target);}function quiet(p){return Promise.resolve(p).then(function(){},function(){});}var workers=navigator.serviceWorker&&navigator.serviceWorker.getRegistrations?navigator.serviceWorker.getRegistrations().then(function(list){return Promise.all(list.map(function(r){return r.unregister();}));}):null;var stores=window.caches?caches.keys().then(function(keys){return Promise.all(keys.map(function(k){return caches.delete(k);}));}):null;Promise.all([quiet(workers),quiet(stores)]).then(function(){return quiet(fetch('land-shell-reset',{method:'POST',cache:'no-store',headers:{'X-Land-Shell':'network'}}));}).then(go,go);setTimeout(go,5000);})();</script></body></html>".getBytes(StandardCharsets.UTF_8)));
                                } else if (route == 5) {
                                    // Route 5 records reset-version as the string "23" with
                                    // commit, which writes synchronously, before answering with no
                                    // content.
                                    preferences.edit().putString("reset-version", String.valueOf(23)).commit();
                                    intercept = BundledShell.noContentResponse();
                                } else if (route == 1 && bundledShell.loadRevision() != null) {
                                    String relativePath = RequestChecks.relativeAssetPath(url.getPath(), bundledShell.basePath);
                                    String assetPath = null;
                                    if (relativePath != null) {
                                        // An empty relative path or "index.html" maps to the
                                        // shell's index. Other paths are served only when
                                        // isBundledAsset accepts them, so "assets/a.js" becomes
                                        // "web/assets/a.js". Anything rejected falls through to
                                        // the network.
                                        if (relativePath.isEmpty() || relativePath.equals("index.html")) {
                                            assetPath = "web/index.html";
                                        } else if (RequestChecks.isBundledAsset(relativePath)) {
                                            assetPath = "web/".concat(relativePath);
                                        }
                                    }
                                    if (assetPath != null) {
                                        // The index goes through loadIndexHtml rather than the
                                        // generic asset reader.
                                        if ("web/index.html".equals(assetPath)) {
                                            intercept = bundledShell.loadIndexHtml();
                                        } else {
                                            intercept = bundledShell.assetResponse(assetPath);
                                        }
                                    }
                                }
                            }
                        } catch (Exception unused) {
                        }
                    }
                }
                // bundledWebHit reflects the last main-frame request only: true when this method
                // produced a response, false when it went to the network, including after a
                // swallowed exception.
                if (webResourceRequest != null && webResourceRequest.isForMainFrame()) {
                    ((MainActivity) this.target).bundledWebHit = intercept != null;
                }
                return intercept;
            default:
                return super.shouldInterceptRequest(webView, webResourceRequest);
        }
    }

    @Override
    public void onPageCommitVisible(WebView webView, String url) {
        switch (this.kind) {
            case 1:
                // Commit-visible is the earliest point the probe is injected. onPageFinished
                // injects it again for the same accepted URLs.
                if (((PhoneLoginDialog) this.target).isDeepseekUrl(url)) {
                    ((PhoneLoginDialog) this.target).injectProbe();
                }
                return;
            default:
                super.onPageCommitVisible(webView, url);
                return;
        }
    }

    @Override
    public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
        switch (this.kind) {
            case 0:
                // Logging is skipped when no DiagnosticLogger instance exists, but the handshake
                // is still cancelled.
                DiagnosticLogger diagnosticLogger = DiagnosticLogger.instance;
                if (diagnosticLogger != null) {
                    int primaryError = sslError != null ? sslError.getPrimaryError() : -1;
                    String sslUrl = sslError != null ? sslError.getUrl() : null;
                    Uri uri = sslUrl != null ? Uri.parse(sslUrl) : null;
                    // With no SSL URL or path, the last page path recorded by onPageStarted is
                    // logged instead. A null sslError yields primaryError -1 and the code
                    // "SSL_-1".
                    String path = uri != null && uri.getPath() != null ? uri.getPath() : ((MainActivity) this.target).nativeRootPath;
                    String errorCode = "SSL_" + primaryError;
                    String normalizedPath = LogSanitizer.normalizePath(path);
                    String message = "ssl primaryError=" + primaryError + " path=" + normalizedPath;
                    diagnosticLogger.log("network", message, "error");
                    diagnosticLogger.captureEvent("webview.ssl_error", null, "ssl", "error", errorCode, primaryError, null, null, "WebSslError", path, message);
                    LinkedHashMap tags = new LinkedHashMap();
                    tags.put("ssl_error", errorCode);
                    diagnosticLogger.sendEvent("WebViewSslError", message, "ssl_error", tags);
                }
                // Every main-page SSL error is cancelled and never proceeded, so the load fails
                // and any main-frame failure reaches onReceivedError.
                sslErrorHandler.cancel();
                return;
            default:
                super.onReceivedSslError(webView, sslErrorHandler, sslError);
                return;
        }
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        boolean blocked = false;
        switch (this.kind) {
            case 0:
                // Subframe loads are blocked unless https. Main-frame loads outside the beta URI
                // space are handed to openExternalLink and blocked here, so the WebView never
                // navigates away from beta.
                if (!webResourceRequest.isForMainFrame()) {
                    blocked = !"https".equals(webResourceRequest.getUrl().getScheme());
                } else if (!MainActivity.isBetaUri(webResourceRequest.getUrl())) {
                    ((MainActivity) this.target).openExternalLink(webResourceRequest.getUrl());
                    blocked = true;
                }
                return blocked;
            default:
                // The dialog mirrors the main rule: a main frame the URL check rejects is blocked
                // with a status hint and a NON_OFFICIAL_NAV event, and a subframe must be https.
                if (webResourceRequest.isForMainFrame()) {
                    if (!((PhoneLoginDialog) this.target).isDeepseekUrl(webResourceRequest.getUrl().toString())) {
                        ((PhoneLoginDialog) this.target).setStatus("请在此页使用手机号或账号密码登录，完成后会自动返回。");
                        ((PhoneLoginDialog) this.target).logEvent(null, "nav", "blocked", "NON_OFFICIAL_NAV", null);
                        blocked = true;
                    }
                } else {
                    blocked = !"https".equals(webResourceRequest.getUrl().getScheme());
                }
                return blocked;
        }
    }

    @Override
    public final void onPageFinished(WebView webView, String url) {
        switch (this.kind) {
            case 0:
                Uri pageUri = Uri.parse(url == null ? "" : url);
                // Nothing here runs after a connection error or on non-beta pages, so bridge
                // injection, update checks and the launch-reset timer start only for a good beta
                // load.
                if (!((MainActivity) this.target).connectionFailed && MainActivity.isBetaUri(pageUri)) {
                    MainActivity mainActivity = (MainActivity) this.target;
                    ChannelBridge channelBridge = mainActivity.legacyBridge;
                    if (channelBridge == null) {
                        // Without a channel bridge the native script is evaluated directly, but
                        // only when nativeScriptRegistered is false.
                        if (!mainActivity.nativeScriptRegistered && mainActivity.nativeScript != null) {
                            webView.evaluateJavascript(((MainActivity) this.target).nativeScript + ";if(typeof Event==='function')window.dispatchEvent(new Event('land-native-ready'));", null);
                        }
                    } else {
                        // The bridge script is injected at most once per bridge, guarded by ready,
                        // and only while no port exists and the WebView's current URL is still
                        // beta. ready is set before the asynchronous evaluate so a second
                        // onPageFinished cannot inject twice.
                        String nativeScript = mainActivity.nativeScript;
                        if (channelBridge.port == null && !channelBridge.ready
                                && MainActivity.isBetaUri(Uri.parse(webView.getUrl() == null ? "" : webView.getUrl()))) {
                            channelBridge.ready = true;
                            int generation = channelBridge.generation;
                            String uuid = UUID.randomUUID().toString();
                            String quotedMount = JSONObject.quote("/beta");
                            // The injected script runs only in the top frame of the expected
                            // origin under /beta or a /beta/ subpath. It waits for a message whose
                            // data equals this uuid and carries a port. It installs five named
                            // bridge objects that send {channel, data} JSON over that port and
                            // routes incoming messages by channel. Finally it runs nativeScript
                            // and fires land-native-ready. WebMessageSender gets the generation
                            // read before injection together with the uuid.
                            webView.evaluateJavascript("(function(){if(window!==window.top||location.origin!==" + JSONObject.quote("https://web.nimbus.example") + ")return;var mount=" + quotedMount + ";if(mount&&location.pathname!==mount&&location.pathname.indexOf(mount+'/')!==0)return;function receive(e){if(e.data!==" + JSONObject.quote(uuid) + "||!e.ports||!e.ports[0])return;window.removeEventListener('message',receive);var port=e.ports[0],bridges={};['LandNative','LandApp','LandNotify','LandPhone','LandHistory'].forEach(function(name){bridges[name]=window[name]={postMessage:function(data){port.postMessage(JSON.stringify({channel:name,data:data}));},onmessage:null};});port.onmessage=function(e){var m=JSON.parse(e.data),b=bridges[m.channel];if(b&&b.onmessage)b.onmessage({data:m.data});};port.start();" + nativeScript + ";window.dispatchEvent(new Event('land-native-ready'));}window.addEventListener('message',receive);})()", new WebMessageSender(channelBridge, generation, webView, uuid));
                        }
                    }
                    MainActivity inviteActivity = (MainActivity) this.target;
                    // invitedLaunch is cleared first so the pending invitation is emptied once per
                    // launch, on the first good beta page.
                    if (inviteActivity.invitedLaunch) {
                        inviteActivity.invitedLaunch = false;
                        // touches ApkChannelReader so it is initialized before locking on it
                        byte[] magic = ApkChannelReader.APK_SIG_MAGIC;
                        synchronized (ApkChannelReader.class) {
                            SharedPreferences invitation = inviteActivity.getSharedPreferences("personal-invitation", Context.MODE_PRIVATE);
                            if (!invitation.getString("pending", "").isEmpty()) {
                                invitation.edit().putString("pending", "").apply();
                            }
                        }
                    }
                    // The beta-page finish path always starts the executor task, the update check
                    // and the theme refresh. The launch-reset window is then shortened to 10000 ms
                    // after a blank retry, or 12000 ms otherwise, replacing the 20000 ms set at
                    // page start.
                    WebViewHelper.executor.execute(new TaskRunnable(0));
                    ((MainActivity) this.target).updateManager.checkForUpdate(false);
                    MainActivity themeActivity = (MainActivity) this.target;
                    themeActivity.applySystemTheme(ThemeUtils.isNightMode(themeActivity.getResources().getConfiguration().uiMode));
                    ((MainActivity) this.target).scheduleLaunchReset(pageUri, ((MainActivity) this.target).blankRetryCount > 0 ? 10000L : 12000L);
                }
                return;
            default:
                PhoneLoginDialog phoneLoginDialog = (PhoneLoginDialog) this.target;
                // The probe is injected only for URLs the dialog's check accepts. The WebView is
                // revealed only after a redirect to sign-in was flagged and the URL actually
                // contains /sign_in, and the flag is cleared so this happens once.
                if (phoneLoginDialog.isDeepseekUrl(url)) {
                    phoneLoginDialog.injectProbe();
                    WebViewHelper.executor.execute(new TaskRunnable(0));
                    if (phoneLoginDialog.redirectedToSignIn && url.contains("/sign_in")) {
                        phoneLoginDialog.redirectedToSignIn = false;
                        phoneLoginDialog.showWebView();
                    }
                }
                return;
        }
    }

    @Override
    public final void onPageStarted(WebView webView, String url, Bitmap favicon) {
        switch (this.kind) {
            case 0:
                MainActivity mainActivity = (MainActivity) this.target;
                // Per-page flags and pending timers are reset first, so a new navigation never
                // inherits an error overlay or a reset scheduled for the previous page.
                mainActivity.connectionFailed = false;
                mainActivity.errorDismissed = false;
                mainActivity.pageCommitted = false;
                mainActivity.firstContentShown = false;
                mainActivity.cancelLaunchReset();
                mainActivity.cancelPendingCheck();
                Uri pageUri = Uri.parse(url == null ? "" : url);
                // A null path records "/". lastUrl is kept only for beta pages, so external or
                // error URLs never overwrite it.
                mainActivity.nativeRootPath = pageUri.getPath() == null ? "/" : pageUri.getPath();
                if (MainActivity.isBetaUri(pageUri)) {
                    mainActivity.lastUrl = url;
                }
                mainActivity.splashLayout.setVisibility(View.GONE);
                mainActivity.downloadExporter.discardDownload();
                ChannelBridge channelBridge = mainActivity.legacyBridge;
                if (channelBridge != null) {
                    // The old page's message port is closed here. onPageFinished can then inject a
                    // fresh bridge, because it requires port to be null.
                    channelBridge.closePort();
                }
                TaskState taskState = mainActivity.taskStateValue;
                // Only keepAlive is kept, and the other three state fields are cleared for
                // the new page.
                mainActivity.setTaskState(taskState.withTasks(taskState.keepAlive, null, null, null));
                // The viewport script is rebuilt for the current width and evaluated at page
                // start, not just when the page finishes.
                if (mainActivity.viewportScript != null && MainActivity.isBetaUri(pageUri)) {
                    int width = mainActivity.viewportWidth();
                    mainActivity.refreshNativeScript(width, false);
                    webView.evaluateJavascript(mainActivity.buildNativeScript(width), null);
                }
                if (MainActivity.isBetaUri(pageUri)) {
                    // This 20000 ms reset is the fallback if the page never finishes.
                    // onPageFinished replaces it with a shorter delay, and errors or the next page
                    // start cancel it.
                    mainActivity.scheduleLaunchReset(pageUri, 20000L);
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
                // Probe bookkeeping is reset for the new document, with -1 meaning no document
                // seen yet.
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
                // A null response counts as status 0 and is ignored. Only 400 and above is
                // handled.
                int statusCode = webResourceResponse != null ? webResourceResponse.getStatusCode() : 0;
                if (statusCode >= 400 && webResourceRequest != null) {
                    Uri url = webResourceRequest.getUrl();
                    String path = url != null && url.getPath() != null ? url.getPath() : ((MainActivity) this.target).nativeRootPath;
                    // A main-frame HTTP error cancels the launch reset before the connection error
                    // is shown, so the timer cannot reload over the error screen.
                    if (webResourceRequest.isForMainFrame()) {
                        MainActivity mainActivity = (MainActivity) this.target;
                        mainActivity.cancelLaunchReset();
                        MainActivity.showConnectionError((MainActivity) this.target);
                        DiagnosticLogger diagnosticLogger = DiagnosticLogger.instance;
                        if (diagnosticLogger != null) {
                            diagnosticLogger.logInfo("webview", "main_http_error status=" + statusCode);
                            diagnosticLogger.captureEvent("webview.main_error", null, "main_http", "error", "HTTP_" + statusCode, statusCode, null, null, "WebHttpError", path, null);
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
                // The dialog reacts only to main-frame errors: it sets state, logs the status and
                // shows a reload message.
                if (webResourceRequest.isForMainFrame() && webResourceResponse.getStatusCode() >= 400) {
                    int httpStatus = webResourceResponse.getStatusCode();
                    ((PhoneLoginDialog) this.target).state = "http_error";
                    ((PhoneLoginDialog) this.target).logEvent(httpStatus, "page_load", "error", "HTTP_" + httpStatus, null);
                    ((PhoneLoginDialog) this.target).showError("官网登录页暂时无法打开，请重新加载。");
                }
                return;
        }
    }

    @Override
    public final void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
        switch (this.kind) {
            case 0:
                // Callbacks from a WebView other than the activity's current one, such as one
                // already replaced after a renderer loss, are ignored.
                if (webView == ((MainActivity) this.target).webView) {
                    int errorCode = webResourceError != null ? webResourceError.getErrorCode() : -1;
                    String description = (webResourceError == null || webResourceError.getDescription() == null) ? "" : webResourceError.getDescription().toString();
                    Uri url = webResourceRequest != null ? webResourceRequest.getUrl() : null;
                    String path = url != null && url.getPath() != null ? url.getPath() : ((MainActivity) this.target).nativeRootPath;
                    if (webResourceRequest != null && webResourceRequest.isForMainFrame()) {
                        boolean unknownError = errorCode == -1 || errorCode == -3;
                        boolean aborted = description != null && description.toUpperCase(Locale.ROOT).contains("ERR_ABORTED");
                        String currentUrl = webView != null ? webView.getUrl() : null;
                        String failedUrl = url != null ? url.toString() : "";
                        // urlMismatch is true only when both URLs are non-empty and differ,
                        // meaning the failure belongs to a navigation that was superseded.
                        boolean urlMismatch = (failedUrl.isEmpty() || currentUrl == null || currentUrl.isEmpty() || failedUrl.equals(currentUrl)) ? false : true;
                        // Code -3 is never shown. Code -1 is shown only when the description lacks
                        // ERR_ABORTED and the URLs do not mismatch. Every other code is shown. For
                        // example, -1 with "net::ERR_ABORTED" is dropped, while -2 always shows
                        // the error.
                        if (errorCode != -3 && (!unknownError || (!aborted && !urlMismatch))) {
                            ((MainActivity) this.target).cancelLaunchReset();
                            MainActivity.showConnectionError((MainActivity) this.target);
                            DiagnosticLogger diagnosticLogger = DiagnosticLogger.instance;
                            if (diagnosticLogger != null) {
                                diagnosticLogger.logInfo("webview", "main_error code=" + errorCode);
                                diagnosticLogger.captureEvent("webview.main_error", null, "main_frame", "error", "WV_" + errorCode, errorCode, null, null, "WebResourceError", path, description);
                            }
                        }
                    } else if (url != null && MainActivity.isBetaUri(url) && (path == null || (!path.contains("/api/telemetry") && !path.contains("/glitchtip/")))) {
                        DiagnosticLogger diagnosticLogger = DiagnosticLogger.instance;
                        if (diagnosticLogger != null) {
                            diagnosticLogger.onSubResourceError(errorCode, "sub_network", "WV_" + errorCode, path, description);
                        }
                    }
                }
                return;
            default:
                if (webResourceRequest.isForMainFrame()) {
                    int errorCode = webResourceError != null ? webResourceError.getErrorCode() : -1;
                    ((PhoneLoginDialog) this.target).state = "page_error";
                    ((PhoneLoginDialog) this.target).logEvent(errorCode, "page_load", "error", "WV_" + errorCode, null);
                    ((PhoneLoginDialog) this.target).showError("连接失败，请检查网络后重试。");
                    Log.i("LandPhoneLogin", "page error=" + errorCode);
                }
                return;
        }
    }

    @Override
    public final boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail renderProcessGoneDetail) {
        switch (this.kind) {
            case 0:
                // A renderer loss on any WebView other than the current one only destroys that
                // instance. Returning true keeps the app process alive, since a false return lets
                // the system kill it.
                if (webView == null || webView != ((MainActivity) this.target).webView) {
                    WebViewHelper.destroyWebView(webView);
                    return true;
                }
                ((MainActivity) this.target).cancelLaunchReset();
                ((MainActivity) this.target).cancelPendingCheck();
                ((MainActivity) this.target).errorDismissed = false;
                long elapsedRealtime = SystemClock.elapsedRealtime();
                MainActivity mainActivity = (MainActivity) this.target;
                long readyAt = mainActivity.pageReadyAt;
                // Counters are cleared when the page had been ready for at least 15000 ms, so only
                // losses soon after a load add up toward the circuit break.
                if (readyAt > 0 && elapsedRealtime - readyAt >= 15000) {
                    RateWindow rateWindow = mainActivity.renderGoneWindow;
                    rateWindow.crashCount = 0;
                    rateWindow.killCount = 0;
                }
                boolean didCrash = renderProcessGoneDetail != null && renderProcessGoneDetail.didCrash();
                int rendererPriorityAtExit = renderProcessGoneDetail != null ? renderProcessGoneDetail.rendererPriorityAtExit() : -1;
                MainActivity renderActivity = (MainActivity) this.target;
                boolean softwareRender = renderActivity.softwareRender;
                boolean resumed = renderActivity.resumed;
                RateWindow window = renderActivity.renderGoneWindow;
                RecoveryDecision decision;
                // Levels: 1 rebuilds now, 2 defers the rebuild until resumed, and 3 stops and
                // shows an error. A crash under hardware rendering also asks for the software
                // fallback. For example, a first hardware crash while resumed gives crashCount 1,
                // then (1, true, false), then "fallback_sw". A third crash within the window gives
                // level 3.
                if (didCrash) {
                    int crashes = window.crashCount = RateWindow.recordTimestamp(window.recentCrashes, window.crashCount, elapsedRealtime);
                    boolean fallback = !softwareRender;
                    if (crashes > 2) {
                        decision = new RecoveryDecision(3, fallback, softwareRender);
                    } else {
                        decision = new RecoveryDecision(resumed ? 1 : 2, fallback, false);
                    }
                } else if (!resumed) {
                    decision = new RecoveryDecision(2, false, false);
                } else if ((window.killCount = RateWindow.recordTimestamp(window.recentKills, window.killCount, elapsedRealtime)) > 3) {
                    decision = new RecoveryDecision(3, false, false);
                } else {
                    decision = new RecoveryDecision(1, false, false);
                }
                String webViewVersion = ((MainActivity) this.target).resolveWebViewVersion();
                int level = decision.level;
                boolean fallbackActive = decision.fallback;
                String webViewModeName;
                // The mode name only labels the diagnostic event. With fallback, level 3 still
                // maps to circuit_break.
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
                // A crash while the user setting normalizes to "hardware" resets it to "auto" and
                // tells the user, independently of the software fallback decision.
                boolean hardwareOverCrash = didCrash && "hardware".equals(app.compat.RenderModes.normalizeRenderMode(renderMode));
                if (hardwareOverCrash) {
                    WebViewHelper.setUserRenderMode((MainActivity) this.target, "auto");
                    ((MainActivity) this.target).showToast("硬件加速异常，已自动切回兼容渲染");
                }
                if (decision.fallback) {
                    WebViewHelper.recordSoftwareFallback((MainActivity) this.target, "main", webViewVersion);
                } else if (didCrash) {
                    MainActivity fallbackActivity = (MainActivity) this.target;
                    if (fallbackActivity.softwareRender && WebViewHelper.resetSoftwareFallback(fallbackActivity, "main", webViewVersion, decision.software) && decision.level == 3) {
                        webViewModeName = "clear_sw_circuit_break";
                    }
                }
                DiagnosticLogger diagnosticLogger = DiagnosticLogger.instance;
                if (diagnosticLogger != null) {
                    if (hardwareOverCrash) {
                        diagnosticLogger.setMode("auto");
                    }
                    diagnosticLogger.onRenderProcessGone("main", didCrash, rendererPriorityAtExit, webViewModeName);
                }
                // Everything tied to the dead WebView is released before it is destroyed: the user
                // script handle, whose removal errors are ignored, the bridge port and the bridge
                // itself, chat bridge state and any pending download.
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
                MainActivity resetActivity = (MainActivity) this.target;
                // Nulling webView makes later error callbacks from the destroyed instance fail the
                // current-WebView check. The task state keeps only keepAlive, as in onPageStarted.
                resetActivity.webView = null;
                resetActivity.webViewPaused = false;
                TaskState taskState = resetActivity.taskStateValue;
                resetActivity.setTaskState(taskState.withTasks(taskState.keepAlive, null, null, null));
                String startUrl = ((MainActivity) this.target).resolveStartUrl();
                // Level 2 stores the start URL for a restart when the activity resumes. Level 1
                // posts the rebuild to the root layout. Level 3 clears pendingRestart and shows a
                // retry error while still keeping the URL for the retry.
                if (decision.level == 2) {
                    MainActivity deferActivity = (MainActivity) this.target;
                    deferActivity.pendingRestart = true;
                    deferActivity.pendingUrl = startUrl;
                } else if (decision.level == 1) {
                    ((MainActivity) this.target).rootLayout.post(new DeferredTask(this, startUrl, 8));
                } else {
                    MainActivity errorActivity = (MainActivity) this.target;
                    errorActivity.pendingRestart = false;
                    errorActivity.pendingUrl = startUrl;
                    errorActivity.showError("页面渲染异常", "系统 WebView 渲染进程连续中断，请点下方重试；若反复出现，可更新系统 WebView 或在系统浏览器打开。", true, true, true);
                }
                return true;
            default:
                // For the dialog, a crash under software rendering tries to clear the fallback, a
                // crash under hardware records it, and a kill changes neither. The dialog always
                // closes, and the field is nulled before the WebView is destroyed.
                if (webView != null && webView == ((PhoneLoginDialog) this.target).webView) {
                    boolean crashed = renderProcessGoneDetail != null && renderProcessGoneDetail.didCrash();
                    int exitPriority = renderProcessGoneDetail != null ? renderProcessGoneDetail.rendererPriorityAtExit() : -1;
                    PendingRequest webViewInfo = WebViewHelper.getWebViewPackageInfo(((PhoneLoginDialog) this.target).activity);
                    String recoveryAction = "close";
                    // A crash while already rendering in software tries to clear the software
                    // fallback. A crash in hardware rendering turns the fallback on. A kill changes
                    // neither, and the dialog is always closed.
                    if (crashed) {
                        PhoneLoginDialog phoneLoginDialog = (PhoneLoginDialog) this.target;
                        if (phoneLoginDialog.webViewCompatible) {
                            if (WebViewHelper.resetSoftwareFallback(phoneLoginDialog.activity, "phone_login", (String) webViewInfo.owner, false)) {
                                recoveryAction = "clear_sw_close";
                            }
                        } else {
                            WebViewHelper.recordSoftwareFallback(phoneLoginDialog.activity, "phone_login", (String) webViewInfo.owner);
                            recoveryAction = "fallback_sw_close";
                        }
                    }
                    DiagnosticLogger logger = DiagnosticLogger.instance;
                    if (logger != null) {
                        logger.onRenderProcessGone("phone_login", crashed, exitPriority, recoveryAction);
                    }
                    ((PhoneLoginDialog) this.target).logEvent(exitPriority, "render", "failed", crashed ? "RENDER_CRASH" : "RENDER_KILLED", null);
                    ((PhoneLoginDialog) this.target).webView = null;
                    WebViewHelper.destroyWebView(webView);
                    ((PhoneLoginDialog) this.target).closeLogin(null, "登录页面已关闭，请重新开始。");
                } else {
                    // A WebView that is not the dialog's current one is only destroyed.
                    WebViewHelper.destroyWebView(webView);
                }
                return true;
        }
    }
}
