package land.deepseek.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.webkit.WebViewRenderProcess;

import app.core.ChromeClient;
import app.core.PageWebViewClient;
import app.core.ThemeUtils;
import app.core.WebViewRenderWatchdog;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.PageStandIn;
import stubs.StartApp;

/** The main WebView through MainActivity: start URL, render mode, watchdogs, error screen, clients. */
@RunWith(RobolectricTestRunner.class)
public class MainWebViewTest {
    /**
     * Start page of the chat app; its host and path decide what counts as the app in the link,
     * download and error tests.
     */
    static final String START = "https://web.nimbus.example/beta/index.html";
    ActivityController<MainActivity> controller;
    MainActivity activity;
    PageStandIn page;

    @Before
    public void start() throws Exception {
        StartApp.configure(RuntimeEnvironment.getApplication());
        controller = StartApp.launch(null);
        activity = controller.get();
        open();
    }

    @Test
    public void buildsWebViewAndLoadsStartUrlThroughShellReset() {
        WebSettings s = activity.webView.getSettings();
        assertTrue(s.getJavaScriptEnabled() && s.getDomStorageEnabled() && s.supportMultipleWindows());
        assertFalse(s.getAllowFileAccess());
        assertEquals(100, s.getTextZoom());
        // The user agent must end with a space, one word, then the LandNative/1 marker.
        assertTrue(s.getUserAgentString().matches(".+ \\w+LandNative/1"));
        assertTrue(client() instanceof PageWebViewClient && chrome() != null);
        // First start of this shell version: the reset page, which then goes on to the start URL.
        assertEquals(List.of("https://web.nimbus.example/beta/land-shell-reset?next=" + Uri.encode(START), START), loaded());
        // Seeds a referral and a scanned, pending invitation so the next launch carries both.
        ThemeUtils.referralPrefs(activity).edit().putString("invite", "abc").commit();
        activity.getSharedPreferences("personal-invitation", 0).edit().putBoolean("scanned", true).putString("pending", "U0123456789ab").commit();
        // A second launch of the same shell version skips the reset page and loads the start URL
        // with ref and invite appended.
        activity = StartApp.launch(null).get();
        assertEquals(List.of(START + "?ref=abc&invite=U0123456789ab"), loaded());
    }

    @Test
    public void bundledShellServesTheBetaPageUntilRetired() throws Exception {
        // A main-frame request for the start URL is answered from the bundled shell, whose paths
        // must all stay under /beta/.
        WebResourceResponse shell = client().shouldInterceptRequest(activity.webView, request(START, true));
        String html = new String(shell.getData().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(html, html.contains("<base href=\"/beta/\">") && html.contains("\"/beta/static/app.js\"") && !html.contains("\"/static/"));
        // After the retire POST returns 204 (no content), the same request returns null and goes
        // to the network.
        WebResourceResponse retire = client().shouldInterceptRequest(activity.webView,
                PageStandIn.request("POST", "https://web.nimbus.example/beta/land-shell-retire", false, Map.of()));
        assertEquals(204, retire.getStatusCode());
        assertNull(client().shouldInterceptRequest(activity.webView, request(START, true)));
    }

    @Test
    public void renderModeIsReadStoredAndReloadsOnChange() throws Exception {
        page.post("LandNative", "{\"id\":1,\"type\":\"render-mode-get\"}");
        assertEquals("auto", reply().getString("mode"));
        assertFalse(reply().getBoolean("softwareRender"));
        SharedPreferences compat = activity.getSharedPreferences("webview-compat", 0);
        // Fallback keys are seeded here so the next step can show they are removed.
        compat.edit().putString("software_fallback_version_key", "k").putLong("software_fallback_ts", 1).putInt("software_fallback_sw_crashes", 1).commit();
        WebView old = activity.webView;
        // Hardware is what the WebView already uses: stored, fallback keys cleared, no reload.
        page.post("LandNative", "{\"id\":2,\"type\":\"render-mode-set\",\"mode\":\"hardware\"}");
        // Since hardware is already in use, nothing reloads, but the choice is stored and the
        // fallback state cleared.
        assertFalse(reply().getBoolean("reloading"));
        assertEquals("hardware", compat.getString("user_render_mode", ""));
        assertTrue(compat.getAll().keySet().stream().noneMatch(k -> k.startsWith("software_fallback")));
        assertEquals("渲染模式已设为强制硬件加速", ShadowToast.getTextOfLatestToast());
        // Switching to software needs a rebuild, and the reply reports both the pending reload and
        // the new mode.
        page.post("LandNative", "{\"id\":3,\"type\":\"render-mode-set\",\"mode\":\"software\"}");
        assertTrue(reply().getBoolean("reloading") && reply().getBoolean("softwareRender"));
        // The rebuild waits 150 ms: at 149 ms the old view is still there, and one more
        // millisecond replaces it.
        advance(149);
        assertSame(old, activity.webView);
        advance(1);
        assertNotSame(old, activity.webView);
        assertEquals(View.LAYER_TYPE_SOFTWARE, activity.webView.getLayerType());
        assertEquals(List.of(START), loaded());
    }

    @Test
    public void rendererCrashesRebuildThenTripTheBreaker() {
        // Three crashes in a row: the first rebuilds in software, the second rebuilds again still
        // in software, and the third gives up with the error screen.
        WebView first = activity.webView;
        assertTrue(gone(true));
        assertNotSame(first, activity.webView);
        // The first crash in hardware rendering rebuilds in software and keeps that as fallback.
        assertTrue(activity.softwareRender);
        assertEquals(List.of(START), loaded());
        SharedPreferences compat = activity.getSharedPreferences("webview-compat", 0);
        // The first crash persists software as a fallback, keyed by version; giving up removes
        // that key again.
        assertTrue(compat.contains("software_fallback_version_key"));
        gone(true);
        assertTrue(activity.softwareRender);
        gone(true);
        assertNull(activity.webView);
        assertEquals("页面渲染异常", activity.errorTitle);
        assertEquals(View.VISIBLE, activity.splashLayout.getVisibility());
        assertFalse(compat.contains("software_fallback_version_key"));
    }

    @Test
    public void rendererKilledInBackgroundRebuildsOnResume() {
        // A kill while paused drops the view without rebuilding; the rebuild happens on resume and
        // loads the start URL once.
        controller.pause();
        gone(false);
        assertNull(activity.webView);
        controller.resume();
        page.idle();
        assertEquals(List.of(START), loaded());
    }

    @Test
    public void hungRendererIsTerminatedAfter12Seconds() throws Exception {
        // Marking the page ready first keeps the blank-screen watchdog from firing during the 12 s
        // wait.
        ready();
        int[] terminated = {0};
        WebViewRenderProcess renderer = new WebViewRenderProcess() {
            public boolean terminate() { terminated[0]++; return true; }
        };
        // The client setupWebView registers; Robolectric's WebView does not keep it to hand back.
        WebViewRenderWatchdog watchdog = new WebViewRenderWatchdog(0, activity);
        // Two reports in a row still lead to one termination.
        watchdog.onRenderProcessUnresponsive(activity.webView, renderer);
        watchdog.onRenderProcessUnresponsive(activity.webView, renderer);
        // The deadline is exactly 12000 ms: nothing at 11999, one terminate at 12000.
        advance(11999);
        assertEquals(0, terminated[0]);
        advance(1);
        assertEquals(1, terminated[0]);
        // A renderer that answers again before the deadline is left alone.
        watchdog.onRenderProcessUnresponsive(activity.webView, renderer);
        // Answering at 6 s cancels the pending deadline, so even 18 s in total terminates nothing
        // more.
        advance(6000);
        watchdog.onRenderProcessResponsive(activity.webView, renderer);
        advance(12000);
        assertEquals(1, terminated[0]);
    }

    @Test
    public void blankScreenWatchdogClimbsFourLevels() {
        // Pausing before opening arms the watchdog while the activity is in the background.
        controller.pause();
        open();
        WebView first = activity.webView;
        advance(12000);
        // Level 1: in the background it only waits for the resume, which re-arms it at 1.5 s.
        assertSame(first, activity.webView);
        assertTrue(activity.resetAfterResume);
        controller.resume();
        // After resume the re-armed 1.5 s timer rebuilds in hardware with a retry toast, which is
        // level 2.
        advance(1500);
        awaitNewWebView(first);
        assertEquals("页面加载超时，正在自动重试…", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.softwareRender);
        WebView second = open();
        // Level 3 fires 10 s after the next open and rebuilds in software rendering.
        advance(10000);
        awaitNewWebView(second);
        assertEquals("页面加载超时，正在切换兼容渲染重试…", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.softwareRender);
        open();
        // Level 4, another 10 s later, stops retrying and shows the timeout error screen.
        advance(10000);
        assertEquals("页面加载超时", activity.errorTitle);
        assertEquals(View.VISIBLE, activity.splashLayout.getVisibility());
    }

    @Test
    public void pageReadyStopsBlankScreenWatchdog() throws Exception {
        ready();
        WebView view = activity.webView;
        // 40 s is well past every watchdog level, yet the view, the hidden splash and the empty
        // toast history are unchanged.
        advance(40000);
        assertSame(view, activity.webView);
        assertEquals(View.GONE, activity.splashLayout.getVisibility());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void loadAndHttpErrorsShowErrorScreenWithWorkingButtons() {
        // An aborted navigation that is not the current page is no connection error.
        client().onReceivedError(activity.webView, request("https://web.nimbus.example/beta/x", true), error(-1, "net::ERR_ABORTED"));
        // An error with code -3 on the current page leaves the error screen hidden; only the -2
        // name-resolution failure below shows it.
        client().onReceivedError(activity.webView, request(START, true), error(-3, "x"));
        assertEquals(View.GONE, activity.splashLayout.getVisibility());
        client().onReceivedError(activity.webView, request(START, true), error(-2, "net::ERR_NAME_NOT_RESOLVED"));
        assertEquals(View.VISIBLE, activity.splashLayout.getVisibility());
        assertEquals("暂时无法连接 Nimbus Chat", activity.errorTitle);
        // Reconnect starts no outside activity and reloads inside the WebView.
        assertNull(click("重新连接"));
        // Three entries: the reset page and the start URL from first launch, then the reconnect's
        // reload of the start URL.
        awaitTrue(() -> loaded().size() == 3);
        assertEquals(View.GONE, activity.splashLayout.getVisibility());
        assertEquals(START, loaded().get(2));
        // An HTTP 503 on the main frame also brings back the error screen.
        client().onReceivedHttpError(activity.webView, request(START, true), new WebResourceResponse("text/html", "utf-8", 503, "Unavailable", Map.of(), null));
        assertEquals(View.VISIBLE, activity.splashLayout.getVisibility());
        // The two remaining buttons leave the app: one searches the store for WebView, the other
        // opens the start URL in the system browser.
        assertEquals("market://search?q=WebView", click("更新系统 WebView").getDataString());
        assertEquals(START, click("在系统浏览器打开").getDataString());
    }

    @Test
    public void linksOutsideTheChatAppGoToOpenExternalLink() {
        // A foreign link is overridden and handed to an outside activity.
        assertTrue(client().shouldOverrideUrlLoading(activity.webView, request("https://example.org/help", true)));
        assertEquals("https://example.org/help", shadowOf(activity).getNextStartedActivity().getDataString());
        // A chat-app path stays in the WebView.
        assertFalse(client().shouldOverrideUrlLoading(activity.webView, request("https://web.nimbus.example/beta/c/1", true)));
        // Plain http on the chat host is also overridden, yet starts no outside activity.
        assertTrue(client().shouldOverrideUrlLoading(activity.webView, request("http://web.nimbus.example/beta/x.js", false)));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void downloadsOfChatUrlsGoToThePageOthersToTheBrowser() {
        DownloadListener downloads = shadowOf(activity.webView).getDownloadListener();
        // A blob URL from the chat origin goes to the page's save hook, with the file name taken
        // from Content-Disposition.
        downloads.onDownloadStart("blob:https://web.nimbus.example/1f2e", "ua", "attachment; filename=\"notes.md\"", "text/markdown", 3);
        assertEquals("window.__landSaveFile && window.__landSaveFile(" + JSONObject.quote("blob:https://web.nimbus.example/1f2e") + ",\"notes.md\")", lastScript());
        // Any other URL is opened outside the app.
        downloads.onDownloadStart("https://cdn.example.org/f.pdf", "ua", null, "application/pdf", 3);
        assertEquals("https://cdn.example.org/f.pdf", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void fileChooserReturnsOnlyContentUris() {
        // One-element array so the lambda can store the chooser's result.
        Uri[][] got = {null};
        ValueCallback<Uri[]> callback = value -> got[0] = value;
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*");
        assertTrue(chrome().onShowFileChooser(activity.webView, callback, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN_MULTIPLE; }
            public String[] getAcceptTypes() { return new String[0]; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return pick; }
        }));
        assertSame(pick, shadowOf(activity).getNextStartedActivityForResult().intent);
        ClipData clip = ClipData.newRawUri("", Uri.parse("content://media/1"));
        clip.addItem(new ClipData.Item(Uri.parse("file:///sdcard/x")));
        Intent data = new Intent();
        data.setClipData(clip);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, data);
        assertArrayEquals(new Uri[]{Uri.parse("content://media/1")}, got[0]);
    }

    @Test
    public void microphoneIsGrantedToTheChatOriginOnlyWithPermission() {
        // One slot per request, so each grant or deny can be checked on its own.
        String[] answer = new String[3];
        // A foreign origin is denied without asking the system.
        chrome().onPermissionRequest(mic("https://evil.example", answer, 0));
        assertEquals("deny", answer[0]);
        // The chat origin triggers a runtime RECORD_AUDIO request, and the page is answered only
        // when the result arrives.
        chrome().onPermissionRequest(mic("https://web.nimbus.example", answer, 1));
        assertEquals("android.permission.RECORD_AUDIO", shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        int code = shadowOf(activity).getLastRequestedPermission().requestCode;
        // Result 0 is PERMISSION_GRANTED, so the audio capture resource is granted.
        activity.onRequestPermissionsResult(code, new String[]{"android.permission.RECORD_AUDIO"}, new int[]{0});
        assertEquals(PermissionRequest.RESOURCE_AUDIO_CAPTURE, answer[1]);
        chrome().onPermissionRequest(mic("https://web.nimbus.example", answer, 2));
        // Result -1 is PERMISSION_DENIED, so the pending request is denied.
        activity.onRequestPermissionsResult(code, new String[]{"android.permission.RECORD_AUDIO"}, new int[]{-1});
        assertEquals("deny", answer[2]);
    }

    @Test
    public void popupOpensInDialogAndClosesFromThePage() {
        // The transport in message.obj is where onCreateWindow hands over the child WebView.
        Message message = Message.obtain(new Handler(Looper.getMainLooper()));
        message.obj = activity.webView.new WebViewTransport();
        assertTrue(chrome().onCreateWindow(activity.webView, false, true, message));
        Dialog dialog = activity.dialog;
        assertTrue(dialog.isShowing());
        WebView child = ((WebView.WebViewTransport) message.obj).getWebView();
        // Closing from the child's own chrome client must dismiss the dialog, clear the activity's
        // reference and destroy the child.
        shadowOf(child).getWebChromeClient().onCloseWindow(child);
        page.idle();
        assertFalse(dialog.isShowing());
        assertNull(activity.dialog);
        assertTrue(shadowOf(child).wasDestroyCalled());
    }

    // --- helpers ---

    WebView open() {
        page = new PageStandIn(activity.webView, System.out);
        page.open();
        return activity.webView;
    }

    /**
     * page-ready goes over the LandApp channel, not LandNative.
     */
    void ready() throws Exception {
        page.post("LandApp", "{\"type\":\"page-ready\"}");
    }

    WebViewClient client() {
        return shadowOf(activity.webView).getWebViewClient();
    }

    ChromeClient chrome() {
        return (ChromeClient) shadowOf(activity.webView).getWebChromeClient();
    }

    List<String> loaded() {
        return PageStandIn.recorder(activity.webView).loaded;
    }

    String lastScript() {
        List<String> scripts = PageStandIn.recorder(activity.webView).scripts;
        return scripts.get(scripts.size() - 1);
    }

    /**
     * Replies nest the native answer as a JSON string under data, so it is parsed twice.
     */
    JSONObject reply() throws Exception {
        return new JSONObject(new JSONObject(page.replies.get(page.replies.size() - 1)).getString("data"));
    }

    void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        page.idle();
    }

    /** The retries reload through WebViewProxy.runWhenReady, which may finish on another thread. */
    void awaitTrue(BooleanSupplier condition) {
        // Polls at most 250 times 20 ms, about 5 s, then asserts once more so a timeout fails.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
            page.idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * A rebuild counts only once a different view exists and has loaded something.
     */
    void awaitNewWebView(WebView old) {
        awaitTrue(() -> activity.webView != null && activity.webView != old && !loaded().isEmpty());
    }

    /** Loses the main WebView's renderer (crash or kill) and lets the main looper run. */
    boolean gone(boolean crash) {
        // The renderer priority value is arbitrary, and the return value tells whether the client
        // handled the loss.
        boolean handled = client().onRenderProcessGone(activity.webView, new RenderProcessGoneDetail() {
            public boolean didCrash() { return crash; }
            public int rendererPriorityAtExit() { return 2; }
        });
        page.idle();
        return handled;
    }

    /** Clicks an error-screen button 800 ms after the last (its debounce); returns the activity it started. */
    Intent click(String text) {
        // Advancing 800 ms first clears the debounce from any earlier click; every button with the
        // matching text is clicked.
        advance(800);
        for (int i = 0; i < activity.splashLayout.getChildCount(); i++) {
            View v = activity.splashLayout.getChildAt(i);
            if (v instanceof Button && text.contentEquals(((Button) v).getText())) v.performClick();
        }
        return shadowOf(activity).getNextStartedActivity();
    }

    static WebResourceRequest request(String url, boolean mainFrame) {
        return PageStandIn.request("GET", url, mainFrame, Map.of());
    }

    /**
     * Stub error carrying only a code and a description.
     */
    static WebResourceError error(int code, String description) {
        return new WebResourceError() {
            public int getErrorCode() { return code; }
            public CharSequence getDescription() { return description; }
        };
    }

    /**
     * The origin gets a trailing slash, and grant records only the first resource it is given.
     */
    static PermissionRequest mic(String origin, String[] answer, int slot) {
        return new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse(origin + "/"); }
            public String[] getResources() { return new String[]{RESOURCE_AUDIO_CAPTURE}; }
            public void grant(String[] resources) { answer[slot] = resources[0]; }
            public void deny() { answer[slot] = "deny"; }
        };
    }
}
