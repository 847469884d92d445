/*
 * Checks DiagnosticLogger as the app starts it. start() points the app at a new StubServer,
 * configures it and waits on the logger's executor, so the first exit scan and flush are done
 * before checks begin. received() filters what the server got by path suffix and by this launch's
 * id, so each test sees only its own launch. The cases cover the exit-info scan, the crash handler
 * chain, upload back-off and 4xx dropping, the bounded envelope store, page diagnostics requests,
 * the error screen's reference line, and memory and screenshot breadcrumbs.
 */
package land.deepseek.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.ComponentCallbacks2;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import app.core.Breadcrumb;
import app.core.CrashHandler;
import app.core.DiagnosticLogger;
import stubs.PageStandIn;
import stubs.StartApp;
import stubs.StubServer;

/** Telemetry as the app starts and uses it: install, exit scan, crashes, uploads, page requests. */
@RunWith(RobolectricTestRunner.class)
public class TelemetryTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Replaced on each start(), so earlier servers' traffic is not read.
     */
    StubServer server;

    @Test
    public void startInstallsTelemetryCrashHandlerAndReportsNewExitsOnce() throws Exception {
        // The start Robolectric made (default settings) ends its scan before the exits exist.
        drain();
        ActivityManager am = app.getSystemService(ActivityManager.class);
        long now = System.currentTimeMillis();
        // The exits are dated 3 s, 2 s and 1 s before now, so the last one is the newest and
        // becomes last_exit_ts.
        shadowOf(am).addApplicationExitInfo(exit(6, 100, 0, now - 3000));
        // A background kill by SIGKILL is not reported; a Java crash is only a queue line.
        shadowOf(am).addApplicationExitInfo(exit(2, 400, 9, now - 2000));
        shadowOf(am).addApplicationExitInfo(exit(4, 100, 0, now - 1000));
        DiagnosticLogger t = start();
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        String batch = bodies(t, "/beta/api/telemetry");
        assertTrue(batch, batch.contains("\"code\":\"ANR\"") && batch.contains("\"code\":\"CRASH_JAVA\""));
        assertFalse(batch.contains("SIGNALED"));
        List<StubServer.Received> envelopes = received(t, "/glitchtip/api/2/envelope/");
        // Of the reported exits, only the ANR produces an envelope.
        assertEquals(1, envelopes.size());
        checkEnvelope(envelopes.get(0), "AndroidANR");
        // After a successful upload, the queue file is empty.
        assertTrue(t.store.readLines().isEmpty());
        assertEquals(now - 1000, app.getSharedPreferences("telemetry-state", 0).getLong("last_exit_ts", 0));

        // The next process start reports none of them again.
        t = start();
        // Every exit is no newer than the stored last_exit_ts, so the second start sends nothing
        // for its launch.
        assertTrue(received(t, "").isEmpty());
    }

    @Test
    public void uncaughtExceptionIsStoredThenReachesThePreviousHandler() throws Exception {
        List<Throwable> seen = new ArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // A recording handler stands first in the chain, so the test can see whether the crash is
        // passed on.
        Thread.setDefaultUncaughtExceptionHandler((th, e) -> seen.add(e));
        try {
            // The host's start (default settings) installs its handler before the README start's.
            DiagnosticLogger.instance = null;
            app.onCreate();
            DiagnosticLogger t = start();
            // This becomes a breadcrumb, which later appears in the uploaded fatal event.
            t.logInfo("net", "before the crash");
            Thread worker = new Thread(() -> {
                throw new IllegalStateException("boom");
            }, "worker-7");
            worker.start();
            worker.join();
            assertEquals("boom", seen.get(0).getMessage());
            // Even with two starts installing handlers, the exception reaches the previous handler
            // exactly once.
            assertEquals(1, seen.size());
            List<String> lines = t.store.readLines();
            assertEquals(1, lines.size());
            String line = lines.get(0);
            assertTrue(line, line.contains("\"event\":\"native.crash\"") && line.contains("\"stage\":\"worker-7\"")
                    && line.contains("\"code\":\"UNCAUGHT_JAVA\""));
            assertEquals(1, t.store.envelopes().size());
            String text = new String(Files.readAllBytes(t.store.envelopes().get(0).toPath()), StandardCharsets.UTF_8);
            // The stored envelope marks the crash as unhandled and names the thread it died on.
            assertTrue(text.contains("\"handled\":false") && text.contains("\"thread\":\"worker-7\""));

            // A 5xx keeps the envelope and backs off for 60 s; then it goes out and is deleted.
            server.replyNext(500);
            t.flush();
            // The second flush falls inside the back-off, so only one post went out and the
            // envelope stays on disk.
            t.flush();
            assertEquals(1, received(t, "/envelope/").size());
            assertEquals(1, t.store.envelopes().size());
            ShadowSystemClock.advanceBy(Duration.ofSeconds(60));
            t.flush();
            JSONObject event = checkEnvelope(received(t, "/envelope/").get(1), "IllegalStateException");
            assertEquals("fatal", event.getString("level"));
            assertTrue(event.getJSONObject("breadcrumbs").toString().contains("before the crash"));
            // After 60 s, the flush gets the default reply and the envelope file is deleted.
            assertTrue(t.store.envelopes().isEmpty());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void flushUploadsQueuedEventsKeepingOrDroppingThemByTheReply() throws Exception {
        DiagnosticLogger t = start();
        // captureEvent takes its fields by position, and nulls are allowed for the unused ones.
        t.captureEvent("updater.check", null, "manual", "ok", "UP_TO_DATE", 200, 5L, null, null, "/x", null);
        drain();
        // Within 30 s of the start's flush an event only queues.
        assertEquals(1, t.store.readLines().size());
        assertTrue(received(t, "/api/telemetry").isEmpty());

        server.replyNext(503);
        t.flush();
        // A 503 keeps the line, and the second flush within the back-off sends nothing.
        t.flush();
        assertEquals(1, received(t, "/api/telemetry").size());
        assertEquals(1, t.store.readLines().size());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(60));
        server.replyNext(400);
        t.flush();
        assertEquals(2, received(t, "/api/telemetry").size());
        // A 400 after the back-off drops the line instead of keeping it for a retry.
        assertTrue(t.store.readLines().isEmpty());

        // 30 s after the last flush, a new event flushes by itself.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        t.captureEvent("app.ready", null, null, "ok", null, null, null, null, null, null, null);
        drain();
        assertTrue(received(t, "/api/telemetry").get(2).body.contains("\"event\":\"app.ready\""));
        assertTrue(t.store.readLines().isEmpty());
    }

    @Test
    public void errorReportsWaitOutABackOffBoundedAndA4xxDropsOne() throws Exception {
        DiagnosticLogger t = start();
        // The first post gets 503, the second 404.
        server.replyNext(503, 404);
        for (int i = 0; i < 21; i++) {
            t.sendEvent("WebViewBlankScreen", "blank " + i, "blank_screen", Map.of("path", "/"));
        }
        drain();
        // Only the first flush posted; the oldest of 21 stored reports made room for the newest.
        assertEquals(1, received(t, "/envelope/").size());
        assertEquals(20, t.store.envelopes().size());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(60));
        t.flush();
        List<StubServer.Received> sent = received(t, "/envelope/");
        assertEquals(21, sent.size());
        // Blank 0 was evicted while queued, so after the back-off one flush sends blank 1 to blank
        // 20. The 404 answers blank 1, and the store ends empty.
        assertTrue(sent.get(1).body.contains("blank 1\"") && sent.get(20).body.contains("blank 20\""));
        assertTrue(t.store.envelopes().isEmpty());
    }

    @Test
    public void pageGetsDiagnosticsAndSendsTheDebugReport() throws Exception {
        DiagnosticLogger t = start();
        PageStandIn page = new PageStandIn(StartApp.launch(null).get().webView, System.out);
        page.open();
        drain();
        JSONObject d = ask(page, "{\"id\":1,\"type\":\"debug-diagnostics\"}").getJSONObject("diagnostics");
        assertEquals(t.launchId, d.getString("launchId"));
        assertTrue(d.getBoolean("androidDsnConfigured"));
        // The page receives one breadcrumb for each event in the logger's snapshot.
        assertEquals(t.snapshotEvents().size(), d.getJSONArray("breadcrumbs").length());

        JSONObject r = ask(page, "{\"id\":2,\"type\":\"debug-report\",\"note\":\"blank page\",\"summary\":\"s1\"}");
        assertTrue(r.getBoolean("ok"));
        assertEquals(t.launchId, r.getString("launchId"));
        // The short id is the first 8 characters of the launch id.
        assertEquals(t.launchId.substring(0, 8), r.getString("shortLaunchId"));
        drain();
        JSONObject event = checkEnvelope(received(t, "/envelope/").stream()
                .filter(e -> e.body.contains("ManualDiagnosticReport")).findFirst().get(), "ManualDiagnosticReport");
        assertTrue(event.getString("logger").equals("manual_debug") && event.toString().contains("note=blank page"));
        // A manual report produces both an envelope and a MANUAL_DIAG line in the telemetry batch.
        assertTrue(bodies(t, "/api/telemetry").contains("\"code\":\"MANUAL_DIAG\""));

        DiagnosticLogger.instance = null;
        // With no logger instance, the report fails and returns an error instead of ok.
        r = ask(page, "{\"id\":3,\"type\":\"debug-report\"}");
        assertFalse(r.getBoolean("ok"));
        assertEquals("遥测服务未初始化", r.getString("error"));
    }

    @Test
    public void refLineOnTheErrorScreenCopiesTheLaunchId() throws Exception {
        DiagnosticLogger t = start();
        MainActivity activity = StartApp.launch(null).get();
        activity.showError("无法连接", "请检查网络", false, false, true);
        TextView ref = findRef(activity.splashLayout);
        // The error screen shows "Ref · " plus the short launch id, and clicking it copies the
        // full id.
        assertEquals("Ref · " + t.shortLaunchId(), ref.getText().toString());
        ref.performClick();
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        assertEquals(t.launchId, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("已复制诊断码", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void screenshotIsRecordedEveryTwoSecondsAtMostAndCriticalTrimWarns() throws Exception {
        DiagnosticLogger t = start();
        MainActivity activity = StartApp.launch(null).get();
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        List<Breadcrumb> memory = t.snapshotEvents().stream()
                .filter(c -> c.category.equals("memory")).collect(Collectors.toList());
        // RUNNING_LOW leaves no breadcrumb. Only RUNNING_CRITICAL, level 15, is kept, as a
        // warning.
        assertEquals(1, memory.size());
        assertEquals("warning", memory.get(0).level);
        assertEquals("trim level=15", memory.get(0).message);

        drain();
        activity.screenCaptureCallback.onScreenCaptured();
        activity.screenCaptureCallback.onScreenCaptured();
        drain();
        // Two captures at the same moment record a single ui.screenshot event, which carries the
        // last breadcrumb.
        assertEquals(1, count(bodies(t, "/api/telemetry"), "\"event\":\"ui.screenshot\""));
        assertTrue(bodies(t, "/api/telemetry").contains("last=memory:trim level=15"));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        activity.screenCaptureCallback.onScreenCaptured();
        drain();
        // Two seconds later, a capture is recorded again.
        assertEquals(2, count(bodies(t, "/api/telemetry"), "\"event\":\"ui.screenshot\""));
    }

    /** A fresh process start against the stub server, with the first scan and flush done. */
    DiagnosticLogger start() throws Exception {
        server = StartApp.server();
        StartApp.configure(app);
        return drain();
    }

    /** Waits for the telemetry worker to run everything queued so far. */
    static DiagnosticLogger drain() throws Exception {
        DiagnosticLogger t = DiagnosticLogger.instance;
        // Submitting an empty task and waiting up to 30 s for it returns once the worker reaches
        // it.
        t.executor.submit(() -> { }).get(30, TimeUnit.SECONDS);
        return t;
    }

    /** What the collector received for this launch on paths ending with the given text. */
    List<StubServer.Received> received(DiagnosticLogger t, String pathEnd) {
        // The list's lock is held while filtering, so it is not read while being changed.
        synchronized (server.received) {
            return server.received.stream().filter(r -> r.path.endsWith(pathEnd) && r.body.contains(t.launchId))
                    .collect(Collectors.toList());
        }
    }

    String bodies(DiagnosticLogger t, String pathEnd) {
        return received(t, pathEnd).stream().map(r -> r.body).collect(Collectors.joining("\n"));
    }

    /** Checks an envelope against the collector's format and returns its event. */
    JSONObject checkEnvelope(StubServer.Received r, String type) throws Exception {
        assertEquals("/glitchtip/api/2/envelope/", r.path);
        assertEquals("application/x-sentry-envelope", r.header("Content-Type"));
        assertTrue(r.header("X-Sentry-Auth").startsWith("Sentry sentry_version=7, sentry_key=stubkey01, sentry_client="));
        // An envelope is three lines: the envelope header, the item header and the event.
        String[] lines = r.body.split("\n");
        JSONObject head = new JSONObject(lines[0]);
        JSONObject item = new JSONObject(lines[1]);
        JSONObject event = new JSONObject(lines[2]);
        assertEquals("https://stubkey01@127.0.0.1:" + server.port() + "/glitchtip/2", head.getString("dsn"));
        assertEquals(head.getString("event_id"), event.getString("event_id"));
        assertEquals("event", item.getString("type"));
        // The item length must equal the event line's UTF-8 byte count, not its character count.
        assertEquals(lines[2].getBytes(StandardCharsets.UTF_8).length, item.getInt("length"));
        assertEquals(type, event.getJSONObject("exception").getJSONArray("values").getJSONObject(0).getString("type"));
        return event;
    }

    static JSONObject ask(PageStandIn page, String json) throws Exception {
        int before = page.replies.size();
        page.post("LandNative", json);
        assertEquals(before + 1, page.replies.size());
        Object data = new JSONObject(page.replies.get(before)).get("data");
        // Reply data may arrive as an object or as a JSON string, and both are accepted.
        return data instanceof JSONObject ? (JSONObject) data : new JSONObject((String) data);
    }

    static android.app.ApplicationExitInfo exit(int reason, int importance, int status, long ts) {
        return ApplicationExitInfoBuilder.newBuilder().setReason(reason).setImportance(importance)
                .setStatus(status).setTimestamp(ts).build();
    }

    static TextView findRef(View v) {
        // Searches depth first and returns the first text view that starts with "Ref · ", or null
        // if none does.
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith("Ref · ")) {
            return (TextView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView found = findRef(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static int count(String text, String part) {
        // The -1 limit keeps trailing empty parts, so a match at the very end still counts: "xAxA"
        // split on "A" gives three parts, which means two matches.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }
}
