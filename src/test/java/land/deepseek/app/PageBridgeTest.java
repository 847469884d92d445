/*
 * Drives MainActivity's page bridge under Robolectric. Before each test, the activity is launched
 * with a session route and a pending inline reply, and a PageStandIn is attached to its WebView.
 * The tests post channel messages through it, then check the JSON replies and the scripts the
 * activity evaluates. last() unwraps the newest reply's channel envelope, and scripts() counts
 * recorded scripts that contain a fragment, so most checks are exact counts. The cases cover size
 * limits, stale ports and generations, clipboard writes, deferred route delivery, lifecycle hooks,
 * network events and the modern listener's origin and frame checks.
 */
package land.deepseek.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebMessage;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;

import app.core.ActivityEventHandler;
import app.core.WebMessageSender;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowToast;

import stubs.PageStandIn;
import stubs.StartApp;

/** The page bridge through MainActivity: the legacy port's five channels, routes and page hooks. */
@RunWith(RobolectricTestRunner.class)
public class PageBridgeTest {
    ActivityController<MainActivity> controller;
    MainActivity activity;
    PageStandIn page;

    @Before
    public void start() throws Exception {
        // The application is configured before launch. The extras carry the route "s-7" and a
        // pending text with surrounding spaces, which later reaches the page trimmed.
        StartApp.configure(RuntimeEnvironment.getApplication());
        Intent extras = new Intent()
                .putExtra("land.deepseek.extra.ROUTE_KIND", "session").putExtra("land.deepseek.extra.ROUTE_ID", "s-7")
                .putExtra("land.deepseek.extra.PENDING_ACTION", "inline-reply").putExtra("land.deepseek.extra.PENDING_TEXT", " 你好 ");
        controller = StartApp.launch(extras);
        activity = controller.get();
        // The page is opened once here, so staleGenerationOrPortIsDropped can take the newest
        // created port pair afterwards.
        page = new PageStandIn(activity.webView, System.out);
        page.open();
    }

    /** The data of the last reply, checked to be on the given channel. */
    JSONObject last(String channel) throws Exception {
        // Throws if no reply has arrived yet. The data field is a JSON string inside the envelope,
        // so it is parsed a second time.
        JSONObject reply = new JSONObject(page.replies.get(page.replies.size() - 1));
        assertEquals(channel, reply.getString("channel"));
        return new JSONObject(reply.getString("data"));
    }

    /**
     * Recorded scripts build up over the whole test, so callers compare counts taken before and
     * after a step rather than just checking that a script is present.
     */
    long scripts(String part) {
        return PageStandIn.recorder(activity.webView).scripts.stream().filter(s -> s.contains(part)).count();
    }

    @Test
    public void overLongMessagesGetOnlyTheErrorReply() throws Exception {
        // 270000 characters is past the bridge's limit. The reply holds only the id and the error,
        // so the clipboard write never runs.
        String pad = "x".repeat(270000);
        page.post("LandNative", "{\"id\":5,\"type\":\"clipboard-write\",\"text\":\"" + pad + "\"}");
        assertEquals("{\"id\":5,\"error\":\"消息过长\"}", last("LandNative").toString());
        // Too long to parse: channel and id come from the message's head.
        page.post("LandNotify", "{\"id\":6,\"type\":\"status\",\"pad\":\"" + pad + pad + "\"}");
        assertEquals("{\"id\":6,\"error\":\"消息过长\"}", last("LandNotify").toString());
        int before = page.replies.size();
        // The bundle alone is 300 characters, and that is enough to drop a page-ready message
        // silently. LandApp sends no error reply, and the page is not marked ready.
        page.post("LandApp", "{\"type\":\"page-ready\",\"bundle\":\"" + "b".repeat(300) + "\"}");
        assertFalse(activity.pageReady);
        assertEquals(before, page.replies.size());
    }

    @Test
    public void staleGenerationOrPortIsDropped() throws Exception {
        List<RoboWebMessagePort[]> ports = shadowOf(activity.webView).getCreatedPorts();
        // The second port of the newest pair is kept so a message can still be sent on it after
        // the bridge has moved on.
        RoboWebMessagePort first = ports.get(ports.size() - 1)[1];
        // Same generation, replaced port.
        new WebMessageSender(activity.legacyBridge, activity.legacyBridge.generation, activity.webView, "u").onReceiveValue("null");
        first.postMessage(new WebMessage("{\"channel\":\"LandNative\",\"data\":\"{\\\"id\\\":1,\\\"type\\\":\\\"render-mode-get\\\"}\"}"));
        page.idle();
        // The message on the superseded port is ignored, while the same request on the current
        // port is answered next.
        assertTrue(page.replies.isEmpty());
        page.post("LandNative", "{\"id\":2,\"type\":\"render-mode-get\"}");
        assertEquals(2, last("LandNative").getLong("id"));
        // A new page start bumps the generation: the port it leaves behind is dead.
        shadowOf(activity.webView).getWebViewClient().onPageStarted(activity.webView, activity.webView.getUrl(), null);
        page.post("LandNative", "{\"id\":3,\"type\":\"render-mode-get\"}");
        // Only the reply to id 2 is there. Id 3 went out on the port opened before onPageStarted.
        assertEquals(1, page.replies.size());
    }

    @Test
    public void clipboardWriteTakesTextAndRefusesMissingOrOverLong() throws Exception {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        page.post("LandNative", "{\"id\":1,\"type\":\"clipboard-write\",\"text\":\"复制的文字\"}");
        assertFalse(last("LandNative").has("error"));
        assertEquals("复制的文字", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        page.post("LandNative", "{\"id\":2,\"type\":\"clipboard-write\",\"text\":null}");
        assertEquals("缺少复制内容", last("LandNative").getString("error"));
        // 65537 characters is one past 65536, so the write is refused.
        page.post("LandNative", "{\"id\":3,\"type\":\"clipboard-write\",\"text\":\"" + "a".repeat(65537) + "\"}");
        assertEquals("复制内容过长", last("LandNative").getString("error"));
        // Both refused writes left the clipboard holding the first text.
        assertEquals("复制的文字", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void intentRouteAndActionWaitForPageReadyThenReachThePage() throws Exception {
        assertEquals(0, scripts("__landOpenRoute"));
        page.post("LandApp", "{\"type\":\"page-ready\",\"bundle\":\"b1\"}");
        // The script either calls the route handler or stores the route in a window variable, so
        // it reaches the page whether or not the handler is defined yet.
        assertEquals(1, scripts("var r={\"kind\":\"session\",\"id\":\"s-7\"};if(typeof window.__landOpenRoute==='function')window.__landOpenRoute(r);else window.__landPendingRoute=r;"));
        // The pending action takes its sessionId from the intent's route id, and its text arrives
        // trimmed from " 你好 ".
        assertEquals(1, scripts("var a={\"type\":\"inline-reply\",\"sessionId\":\"s-7\",\"text\":\"你好\"};if(typeof window.__landNativeAction==='function')window.__landNativeAction(a);else window.__landPendingAction=a;"));
        // Once ready, a new intent goes straight to the page; update-install goes to the updater.
        activity.onNewIntent(new Intent().putExtra("land.deepseek.extra.ROUTE_KIND", "import"));
        page.idle();
        assertEquals(1, scripts("var r={\"kind\":\"import\"}"));
        activity.onNewIntent(new Intent().putExtra("land.deepseek.extra.ROUTE_KIND", "update-install"));
        page.idle();
        // The count stays at 2, so update-install never reaches the page; only the toast shows it
        // was handled.
        assertEquals(2, scripts("__landOpenRoute"));
        assertEquals("更新安装包已清理，请重新检查更新", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pauseAndResumeReachThePage() {
        controller.pause();
        page.idle();
        // Pausing passes true and resuming passes false.
        assertEquals(1, scripts("window.__landAppLifecycle(true)"));
        controller.resume();
        page.idle();
        assertEquals(1, scripts("window.__landAppLifecycle(false)"));
    }

    @Test
    public void networkSwitchWhileTasksRunSendsOnline() throws Exception {
        // No callback is registered until a task-sync with keepAlive arrives.
        assertNull(activity.networkCallback);
        page.post("LandNotify", "{\"type\":\"task-sync\",\"tasks\":{\"keepAlive\":true,\"chat\":{\"count\":1,\"sessionId\":\"s-1\",\"title\":\"T\"}}}");
        assertNotNull(activity.networkCallback);
        activity.networkCallback.onAvailable(ShadowNetwork.newInstance(41));
        page.idle();
        // Network 41 is reported twice but yields only one online event. The switch to 42 adds
        // exactly one more.
        long online = scripts("new Event('online')");
        activity.networkCallback.onAvailable(ShadowNetwork.newInstance(41));
        page.idle();
        assertEquals(online, scripts("new Event('online')"));
        activity.networkCallback.onAvailable(ShadowNetwork.newInstance(42));
        page.idle();
        assertEquals(online + 1, scripts("new Event('online')"));
    }

    /** The modern path's listener, called as the WebView would call it. */
    @Test
    public void messageListenerRoutesChatOriginMainFrameRequests() throws Exception {
        List<String> out = new ArrayList<>();
        JavaScriptReplyProxy proxy = new JavaScriptReplyProxy() {
            public void postMessage(String s) { out.add(s); }
            public void postMessage(byte[] b) { }
        };
        Uri chat = Uri.parse("https://web.nimbus.example");
        new ActivityEventHandler(6, activity).onPostMessage(activity.webView, new WebMessageCompat("{\"id\":1,\"type\":\"render-mode-get\"}"), chat, true, proxy);
        new ActivityEventHandler(7, activity).onPostMessage(activity.webView, new WebMessageCompat("{\"id\":2,\"type\":\"status\"}"), chat, true, proxy);
        new ActivityEventHandler(7, activity).onPostMessage(activity.webView, new WebMessageCompat("{\"id\":3,\"type\":\"status\"}"), Uri.parse("https://other.example"), true, proxy);
        new ActivityEventHandler(7, activity).onPostMessage(activity.webView, new WebMessageCompat("{\"id\":4,\"type\":\"status\"}"), chat, false, proxy);
        new ActivityEventHandler(6, activity).onPostMessage(activity.webView, new WebMessageCompat("{\"id\":5,\"pad\":\"" + "x".repeat(270000) + "\"}"), chat, true, proxy);
        // Of five posts, only three are answered. Id 3 came from another origin and id 4 not from
        // the main frame, so both are dropped without a reply. Id 5 is over-long and gets only the
        // error.
        assertEquals(3, out.size());
        assertEquals(1, new JSONObject(out.get(0)).getLong("id"));
        assertEquals(2, new JSONObject(out.get(1)).getLong("id"));
        assertEquals("{\"id\":5,\"error\":\"消息过长\"}", out.get(2));
        // A page-ready message through a handler built with 5 sets pageReady without needing a
        // reply.
        new ActivityEventHandler(5, activity).onPostMessage(activity.webView, new WebMessageCompat("{\"type\":\"page-ready\"}"), chat, true, proxy);
        assertTrue(activity.pageReady);
    }
}
