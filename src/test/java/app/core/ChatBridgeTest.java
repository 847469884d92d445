/*
 * Drives ChatBridge end to end under Robolectric. PageStandIn posts JSON requests on the
 * LandHistory channel, the bridge talks to StubServer or to a local HttpServer for big bodies, and
 * replies come back as numbered chunk frames that reply() joins and checks. A session is opened by
 * answering the phone-login window's script callbacks by hand. The tests cover list and read
 * output, chunking and progress, each error reply, a current user without an id, and a close that
 * follows a queued list.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import land.deepseek.app.MainActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.PageStandIn;
import stubs.StartApp;
import stubs.StubServer;

/** The official-site reader through MainActivity's LandHistory channel against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class ChatBridgeTest {
    MainActivity activity;
    PageStandIn page;
    ChatBridge bridge;
    HttpServer local;
    /**
     * Progress frames set aside by reply() are collected across every reply in one test; each test
     * instance starts with an empty list.
     */
    final List<JSONObject> progress = new ArrayList<>();

    @Before
    public void start() throws Exception {
        StartApp.configure(RuntimeEnvironment.getApplication());
        activity = StartApp.launch(null).get();
        page = new PageStandIn(activity.webView, System.out);
        page.open();
        page.post("LandApp", "{\"type\":\"page-ready\"}");
        bridge = activity.chatBridge;
    }

    @After
    public void stop() {
        if (local != null) local.stop(0);
    }

    void send(String json) throws Exception {
        page.post("LandHistory", json);
    }

    /** Waits for the reply to id and joins its frames, checking their order and size. */
    JSONObject reply(String id) throws Exception {
        StringBuilder joined = new StringBuilder();
        // Up to 1500 rounds of a 20 ms sleep, roughly 30 s, before the test fails; each round
        // idles the page so posted work can run.
        for (int wait = 0, index = 0; wait < 1500; wait++) {
            while (!page.replies.isEmpty()) {
                // Each reply carries the frame as JSON text in its data field, so it is parsed
                // twice.
                JSONObject frame = new JSONObject(new JSONObject(page.replies.remove(0)).getString("data"));
                assertEquals(id, frame.getString("id"));
                // Progress frames have no index and are kept out of the chunk count.
                if (frame.has("progressBytes")) {
                    progress.add(frame);
                    continue;
                }
                String chunk = frame.getString("chunk");
                assertEquals(index++, frame.getInt("index"));
                // A chunk holds at most 32768 chars and never ends on a high surrogate, so a
                // surrogate pair is never split across frames.
                assertTrue(chunk.length() <= 32768 && !Character.isHighSurrogate(chunk.charAt(chunk.length() - 1)));
                joined.append(chunk);
                // Only the frame marked last ends the join, and the index check requires 0, 1, 2…
                // with no gaps.
                if (frame.getBoolean("last")) return new JSONObject(joined.toString());
            }
            Thread.sleep(20);
            page.idle();
        }
        throw new AssertionError("no reply to " + id);
    }

    String error(String id) throws Exception {
        return reply(id).getString("error");
    }

    /** Hands the login window's latest script callback the page's result. */
    void answer(WebView web, String json) {
        // The newest recorded script call is the one answered, so the phase answer and the token
        // answer must come in login order.
        List<ValueCallback<String>> callbacks = PageStandIn.recorder(web).callbacks;
        // A script result reaches the callback as JSON, so a returned string arrives quoted.
        callbacks.get(callbacks.size() - 1).onReceiveValue(JSONObject.quote(json));
        page.idle();
    }

    /** Opens a session: the phone login ends with a token and cookie the stub issued. */
    void open() throws Exception {
        StubServer stub = StartApp.server();
        // A token new to each call, which StubServer accepts both as the user token and as the
        // session cookie.
        String token = "tok" + System.nanoTime();
        stub.tokens.add(token);
        stub.cookies.add(token);
        CookieManager.getInstance().setCookie(stub.base(), "session=" + token);
        send("{\"id\":\"o1\",\"action\":\"open\"}");
        WebView web = activity.phoneLoginDialog.webView;
        answer(web, "{\"phase\":\"authenticated\"}");
        answer(web, "{\"userToken\":\"" + token + "\"}");
        // The open reply names the subject user-1001, which the later list and read requests must
        // match.
        assertData("{'subject':'user-1001'}", "o1");
    }

    /**
     * Points the official origin at a local server whose session s-big has times × 8192 unit
     * under key, streamed as it is written: big bodies (past the 128 MiB cap too) need no file.
     */
    void serve(String key, String unit, int times) throws IOException {
        // Binding to port 0 on loopback lets the system pick a free port.
        local = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        local.createContext("/", ex -> {
            // One block is 8192 copies of unit: 8192 bytes for "a", or 32,768 bytes for the
            // four-byte emoji.
            byte[] block = unit.repeat(8192).getBytes(StandardCharsets.UTF_8);
            // A length of 0 selects chunked transfer, so the body is streamed without a known
            // size.
            ex.sendResponseHeaders(200, 0);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(("{\"code\":0,\"msg\":\"\",\"data\":{\"biz_code\":0,\"biz_msg\":\"\",\"biz_data\":"
                        + "{\"chat_session\":{\"id\":\"s-big\",\"" + key + "\":\"").getBytes(StandardCharsets.UTF_8));
                for (int i = 0; i < times; i++) out.write(block);
                out.write("\"},\"chat_messages\":[]}}}".getBytes(StandardCharsets.UTF_8));
            } catch (IOException dropped) {
            }
        });
        local.start();
        // The origin preference sends the bridge to this server; commit writes it before the next
        // request is made.
        ThemeUtils.getPreferences(activity).edit()
                .putString(PhoneLoginDialog.ORIGIN_KEY, "http://127.0.0.1:" + local.getAddress().getPort()).commit();
    }

    /** The reply's data, to compare with a JSON text written with single quotes. */
    void assertData(String expected, String id) throws Exception {
        // The comparison is of exact text, so key order and number form both matter: fractional
        // times print as 1.7658000001E9 and whole ones as 1765700100.
        assertEquals(expected.replace('\'', '"'), reply(id).getJSONObject("data").toString());
    }

    @Test
    public void openListAndReadAnswerFilteredJson() throws Exception {
        open();
        send("{\"id\":\"l1\",\"action\":\"list\",\"subject\":\"user-1001\"}");
        assertData("{'chat_sessions':[{'id':'s-0002','title':'Weekend plans','current_message_id':4,"
                + "'inserted_at':1.7658000001E9,'updated_at':1.7658036005E9,'message_count':4,'is_empty':false},"
                + "{'id':'s-0001','title':'Hello','current_message_id':2,'inserted_at':1.7657000002E9,"
                + "'updated_at':1765700100,'message_count':2,'is_empty':false}],'has_more':false}", "l1");
        send("{\"id\":\"r1\",\"action\":\"read\",\"subject\":\"user-1001\",\"sessionId\":\"s-0001\"}");
        assertData("{'chat_session':{'id':'s-0001','title':'Hello','current_message_id':2,'inserted_at':1.7657000002E9,"
                + "'updated_at':1765700100,'message_count':2,'is_empty':false},'chat_messages':[{'message_id':1,"
                + "'parent_id':null,'role':'USER','status':'FINISHED','thinking_enabled':false,'search_enabled':false,"
                + "'accumulated_token_usage':5,'inserted_at':1.7657000003E9,'fragments':[{'type':'REQUEST','content':'Hello'}]},"
                + "{'message_id':2,'parent_id':1,'role':'ASSISTANT','status':'FINISHED','thinking_enabled':true,"
                + "'search_enabled':false,'accumulated_token_usage':30,'inserted_at':1765700001,'fragments':[{'type':'THINK',"
                + "'content':'A greeting.','elapsed_secs':1.2,'status':'FINISHED'},{'type':'RESPONSE','content':'Hi! How can I help?'}]}]}", "r1");
    }

    @Test
    public void bigReadsComeInChunksWithProgressWhenAsked() throws Exception {
        open();
        // Progress is due once 2 s have passed since the last report (none yet); the clock then
        // stands still while the worker reads, so a second frame would break the 2 s rule.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Four blocks make a title of 32,768 emoji, which is 65,536 UTF-16 chars, so the reply
        // spans several 32768-char chunks.
        serve("title", "\ud83d\ude00", 4);
        send("{\"id\":\"r1\",\"action\":\"read\",\"subject\":\"user-1001\",\"sessionId\":\"s-big\"}");
        assertEquals("\ud83d\ude00".repeat(4 * 8192), reply("r1").getJSONObject("data").getJSONObject("chat_session").getString("title"));
        assertTrue(progress.isEmpty());
        local.stop(0);
        // Forty blocks, 1,310,720 bytes, read with progress requested, must yield exactly one
        // progress frame.
        serve("title", "\ud83d\ude00", 40);
        send("{\"id\":\"r2\",\"action\":\"read\",\"subject\":\"user-1001\",\"sessionId\":\"s-big\",\"progress\":true}");
        assertEquals("\ud83d\ude00".repeat(40 * 8192), reply("r2").getJSONObject("data").getJSONObject("chat_session").getString("title"));
        assertEquals(1, progress.size());
        assertTrue(progress.get(0).getLong("progressBytes") > 0);
    }

    @Test
    public void eachFailureAnswersItsError() throws Exception {
        // The open still waits on the login window, so a list sent now is refused with the busy
        // error.
        send("{\"id\":\"o0\",\"action\":\"open\"}");
        send("{\"id\":\"b1\",\"action\":\"list\",\"subject\":\"user-1001\"}");
        assertEquals("已有官网读取任务，请稍候。", error("b1"));
        // Close answers with an empty object and dismisses the login dialog.
        send("{\"id\":\"c0\",\"action\":\"close\"}");
        assertEquals("{}", reply("c0").toString());
        assertNull(activity.phoneLoginDialog.dialog);
        open();
        // A subject other than the opened one gets the reconnect error.
        send("{\"id\":\"e1\",\"action\":\"list\",\"subject\":\"user-1002\"}");
        assertEquals("官网连接已失效，请重新连接同一个账号。", error("e1"));
        // A session id containing a space is refused as an invalid parameter.
        send("{\"id\":\"e2\",\"action\":\"read\",\"subject\":\"user-1001\",\"sessionId\":\"s 1\"}");
        assertEquals("官网读取参数无效，请重新连接官网后重试。", error("e2"));
        // A session unknown to the server, and below a token the server no longer accepts, both
        // get the same generic read failure.
        send("{\"id\":\"e3\",\"action\":\"read\",\"subject\":\"user-1001\",\"sessionId\":\"s-0404\"}");
        assertEquals("官网读取失败，请重试。", error("e3"));
        StartApp.server().tokens.remove(bridge.userToken);
        send("{\"id\":\"e4\",\"action\":\"list\",\"subject\":\"user-1001\"}");
        assertEquals("官网读取失败，请重试。", error("e4"));
        // 16,385 blocks of 8192 bytes is 134,225,920 bytes, one block past the 128 MiB cap of
        // 134,217,728, so the read is refused as too large.
        serve("agent", "a", 128 * 128 + 1);
        send("{\"id\":\"e5\",\"action\":\"read\",\"subject\":\"user-1001\",\"sessionId\":\"s-big\"}");
        assertEquals("此对话超过单次读取上限，请先导入其他对话。", error("e5"));
    }

    @Test
    public void aCurrentUserWithoutAnIdEndsTheSession() throws Exception {
        send("{\"id\":\"o1\",\"action\":\"open\"}");
        WebView web = activity.phoneLoginDialog.webView;
        answer(web, "{\"phase\":\"authenticated\"}");
        // The local server's users/current body has no user id.
        serve("title", "a", 1);
        // Once the token is given, the current-user check finds no id, so the open fails and the
        // bridge clears its token.
        answer(web, "{\"userToken\":\"tok-1\"}");
        assertEquals("无法确认官网账号，请重新登录。", error("o1"));
        assertNull(bridge.userToken);
    }

    @Test
    public void closeResetsAndDropsTheStaleReply() throws Exception {
        open();
        CountDownLatch hold = new CountDownLatch(1);
        // The worker is blocked so that the list request queues behind this task.
        bridge.worker.execute(() -> {
            try { hold.await(); } catch (InterruptedException ignored) { }
        });
        send("{\"id\":\"l1\",\"action\":\"list\",\"subject\":\"user-1001\"}");
        hold.countDown();
        // Waits for an empty task queued after the list, so the list has run before close is sent.
        bridge.worker.submit(() -> { }).get();
        send("{\"id\":\"c1\",\"action\":\"close\"}");
        assertEquals("{}", reply("c1").toString());
        // No reply to l1 arrives after the close, because its answer is dropped.
        page.idle();
        assertTrue(page.replies.isEmpty());
        send("{\"id\":\"l2\",\"action\":\"list\",\"subject\":\"user-1001\"}");
        // Close ended the session, so a new list gets the reconnect error.
        assertEquals("官网连接已失效，请重新连接同一个账号。", error("l2"));
    }
}
