package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import land.deepseek.app.MainActivity;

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

/** The phone login window through MainActivity's LandPhone channel; the tests answer the scripts as the page would. */
@RunWith(RobolectricTestRunner.class)
public class PhoneLoginDialogTest {
    ActivityController<MainActivity> controller;
    PageStandIn page;
    PhoneLoginDialog login;
    /**
     * The dialog's own WebView, not the activity's; client(), scripts() and answer() all read it,
     * so it must be re-read when a later request opens a new window.
     */
    WebView web;
    /**
     * Base URL of the stub server; the sign-in page is expected at origin + "/sign_in" and the
     * session cookie is set for this origin.
     */
    String origin;

    @Before
    public void start() throws Exception {
        StartApp.configure(RuntimeEnvironment.getApplication());
        controller = StartApp.launch(null);
        page = new PageStandIn(controller.get().webView, System.out);
        page.open();
        origin = StartApp.server().base();
        request("p1");
        login = controller.get().phoneLoginDialog;
        web = login.webView;
    }

    void request(String id) throws Exception {
        // The JSON is built by concatenation, so an id must not contain quotes or backslashes;
        // request("p2") posts {"id":"p2","type":"phone-login"}.
        page.post("LandPhone", "{\"id\":\"" + id + "\",\"type\":\"phone-login\"}");
    }

    /** Takes the only reply and checks its id and error. */
    void assertReply(String id, String error) throws Exception {
        // Each reply is an envelope whose "data" field is itself a JSON string, hence the two
        // parses; remove(0) consumes the reply so the emptiness check below proves exactly one was
        // sent.
        JSONObject data = new JSONObject(new JSONObject(page.replies.remove(0)).getString("data"));
        assertEquals(id, data.getString("id"));
        // optString with a null default makes a reply without "error" compare equal to a null
        // expectation.
        assertEquals(error, data.optString("error", null));
        assertTrue(page.replies.isEmpty());
    }

    List<String> scripts() {
        // The recorder keeps every script evaluated on the login WebView in order, so its size
        // counts probes and its last entry is the newest.
        return PageStandIn.recorder(web).scripts;
    }

    /** Hands the login WebView's latest script callback the value the page's script returned. */
    void answer(String json) {
        List<ValueCallback<String>> callbacks = PageStandIn.recorder(web).callbacks;
        // JSONObject.quote wraps the JSON text as a string literal, the encoded form
        // evaluateJavascript delivers when a script returns a string; page.idle then runs whatever
        // the callback posted.
        callbacks.get(callbacks.size() - 1).onReceiveValue(JSONObject.quote(json));
        page.idle();
    }

    WebViewClient client() {
        // The client installed on the login WebView; tests call its callbacks directly to stand in
        // for navigations, HTTP errors and a lost renderer.
        return shadowOf(web).getWebViewClient();
    }

    static WebResourceRequest mainFrame(String url) {
        return PageStandIn.request("GET", url, true, Map.of());
    }

    @Test
    public void requestOpensSignInPageAndProbesEvery700ms() {
        assertTrue(login.dialog.isShowing());
        assertEquals(List.of(origin + "/sign_in"), PageStandIn.recorder(web).loaded);
        assertTrue(scripts().get(scripts().size() - 1).contains("window.__phoneProbe.poll()"));
        int probes = scripts().size();
        answer("{\"phase\":\"idle\",\"documentId\":1,\"events\":[]}");
        // After an idle answer, 700 ms of looper time yields exactly one more script, and an idle
        // phase sends nothing back to the page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertEquals(probes + 1, scripts().size());
        assertTrue(page.replies.isEmpty());
    }

    @Test
    public void authenticatedSnapshotAnswersNativeSession() throws Exception {
        // The cookie is set before the session is exported, so cookieHeader below must equal
        // exactly "session=c-b7".
        CookieManager.getInstance().setCookie(origin, "session=c-b7");
        // Success takes two answers: the authenticated phase makes the dialog run exportSession(),
        // and only that answer, carrying userToken, produces the reply.
        answer("{\"phase\":\"authenticated\"}");
        assertTrue(scripts().get(scripts().size() - 1).contains("__phoneProbe.exportSession()"));
        answer("{\"userToken\":\"tok-b7\"}");
        JSONObject data = new JSONObject(new JSONObject(page.replies.get(0)).getString("data"));
        assertEquals("p1", data.getString("id"));
        assertEquals("tok-b7", data.getJSONObject("nativeSession").getString("userToken"));
        assertEquals("session=c-b7", data.getJSONObject("nativeSession").getString("cookieHeader"));
        assertNull(login.dialog);
        assertEquals(1, page.replies.size());
    }

    @Test
    public void everyExitAnswersItsError() throws Exception {
        // A second request while p1's window is open gets its own error reply, and p1 stays
        // pending.
        request("p2");
        assertReply("p2", "已有登录窗口，请先完成。");
        // A malformed request is ignored and leaves p1's window open.
        page.post("LandPhone", "{\"id\":");
        assertTrue(page.replies.isEmpty());
        assertNotNull(login.dialog);
        // "返回应用", the first of the panel's buttons.
        ((ViewGroup) login.reloadButton.getParent()).getChildAt(0).performClick();
        assertReply("p1", "已取消手机登录。");
        request("p3");
        // Back is sent as a down and up pair; page.idle then delivers the cancel reply.
        login.dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        login.dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        page.idle();
        assertReply("p3", "已取消手机登录。");
        request("p4");
        // p4 gets a new window, so web must be refreshed before client() is used on it.
        web = login.webView;
        client().onRenderProcessGone(web, null);
        assertReply("p4", "登录页面已关闭，请重新开始。");
        assertNull(login.dialog);
    }

    @Test
    public void windowTimesOutAfterNineMinutes() throws Exception {
        // As the chat page does, so the launch watchdog leaves the page (and its bridge) alone.
        page.post("LandApp", "{\"type\":\"page-ready\"}");
        // One second short of nine minutes nothing has been sent; the final second triggers the
        // timeout reply.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(9).minusSeconds(1));
        assertTrue(page.replies.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        page.idle();
        assertReply("p1", "手机登录等待超时，请重试。");
    }

    @Test
    public void navigationOffTheOfficialSiteIsBlocked() {
        // true means the load was overridden and the hint shown; a same-origin URL with a query
        // string is allowed through.
        assertTrue(client().shouldOverrideUrlLoading(web, mainFrame("https://elsewhere.example/sign_in")));
        assertEquals("请在此页使用手机号或账号密码登录，完成后会自动返回。", login.statusText.getText().toString());
        assertFalse(client().shouldOverrideUrlLoading(web, mainFrame(origin + "/sign_in?next=1")));
    }

    @Test
    public void httpErrorShowsReloadAndPanelButtonsWork() {
        assertEquals(View.GONE, login.reloadButton.getVisibility());
        client().onReceivedHttpError(web, mainFrame(origin + "/sign_in"),
                new WebResourceResponse("text/html", "utf-8", 502, "Bad Gateway", null, null));
        assertEquals(View.VISIBLE, login.reloadButton.getVisibility());
        assertEquals("官网登录页暂时无法打开，请重新加载。", login.statusText.getText().toString());
        assertEquals(View.VISIBLE, login.refText.getVisibility());
        // Clicking the reference copies DiagnosticLogger's launchId to the clipboard and shows a
        // toast.
        login.refText.performClick();
        ClipboardManager clipboard = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class);
        assertEquals(DiagnosticLogger.instance.launchId, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("已复制诊断码", ShadowToast.getTextOfLatestToast());
        // Reload loads the sign-in page a second time and hides the reference again.
        login.reloadButton.performClick();
        assertEquals(List.of(origin + "/sign_in", origin + "/sign_in"), PageStandIn.recorder(web).loaded);
        assertEquals(View.GONE, login.refText.getVisibility());
        login.checkButton.performClick();
        assertEquals("正在检查登录状态…", login.statusText.getText().toString());
        // The check button evaluates exactly probeScript() at once, without waiting for the timer.
        assertEquals(login.probeScript(), scripts().get(scripts().size() - 1));
    }

    @Test
    public void pauseStopsAndResumeRestartsTheProbe() {
        // Answering the first probe leaves the next one waiting on the timer, which the pause must
        // cancel.
        answer("{\"phase\":\"idle\"}");
        controller.pause();
        int probes = scripts().size();
        // Three seconds covers four 700 ms intervals, yet no script is evaluated while paused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(probes, scripts().size());
        controller.resume();
        page.idle();
        assertTrue(scripts().size() > probes);
        assertTrue(scripts().get(scripts().size() - 1).contains("window.__phoneProbe.poll()"));
    }
}
