/*
 * Records recent log breadcrumbs in memory and sends diagnostics from one background executor to
 * two endpoints: a JSON telemetry URL fed by a line queue in TelemetryStore, and an envelope
 * endpoint built from a DSN that receives stored envelope files. install creates the single shared
 * instance, puts a CrashHandler in front of the previous default handler and queues an
 * ExitInfoReporter task. The WebView hooks write a breadcrumb, queue an event line and may send an
 * envelope event. Several hooks throttle themselves with AtomicLong timestamps updated by
 * compare-and-set. flush refuses to overlap with itself and, after a failed post, pauses all
 * sending for a minute through retryAfter.
 */
package app.core;

import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

import report.DsnEndpoint;
import app.compat.RenderModes;
import telemetry.TelemetryStore;

public final class DiagnosticLogger {
    private static final long DNS_REPORT_INTERVAL_MS = 10000L;
    private static final long SCREENSHOT_INTERVAL_MS = 2000L;
    /**
     * A flush sends at most MAX_FLUSH_ROUNDS batches of this size, so one flush moves at most 5 ×
     * 20 = 100 queue lines.
     */
    private static final int MAX_BATCH = 20;
    private static final int MAX_FLUSH_ROUNDS = 5;
    /**
     * Capacity of the breadcrumb ring; log drops the oldest entry once this many are held.
     */
    private static final int MAX_EVENTS = 30;
    private static final long RENDER_CRASH_MS = 1500L;
    private static final long SUB_ERROR_MS = 5000L;

    public final String telemetryUrl;
    public final String environment;
    public final TelemetryStore store;

    public static volatile DiagnosticLogger instance;
    public final Context appContext;
    public final String launchId;
    public final DsnEndpoint sentryEndpoint;
    public final Object eventsLock = new Object();
    public final ArrayDeque<Breadcrumb> recentEvents = new ArrayDeque<>(MAX_EVENTS);

    public final AtomicBoolean flushing = new AtomicBoolean(false);

    public final ExecutorService executor;
    /**
     * Each throttle slot starts one interval in the past so the first call passes even at
     * elapsedRealtime 0: 0 - (-10000) = 10000, which is not below 10000.
     */
    public final AtomicLong lastDnsReportTime = new AtomicLong(-DNS_REPORT_INTERVAL_MS);
    public final AtomicLong lastSubResourceErrorTime = new AtomicLong(-SUB_ERROR_MS);
    public final AtomicLong lastNavigationErrorTime = new AtomicLong(-SUB_ERROR_MS);
    public final AtomicLong lastScreenshotTime = new AtomicLong(-SCREENSHOT_INTERVAL_MS);
    public final AtomicLong lastRenderGoneTime = new AtomicLong(-RENDER_CRASH_MS);

    /**
     * Null means unknown, and flushQueue then leaves the field out of the context.
     */
    public volatile Boolean multiProcess;
    public volatile boolean renderCrashed;
    public volatile Thread.UncaughtExceptionHandler previousHandler;

    public final Object modeLock = new Object();
    public volatile String renderMode = "auto";
    public volatile boolean modeOverridden;
    public volatile boolean softwareRender;
    public volatile String channel = "standard";
    public volatile String bridgeMode = "modern";
    public volatile String webviewPackage = "";
    public volatile String webviewVersion = "";
    public volatile String webBundle = "";
    /**
     * An elapsedRealtime deadline; flush does nothing until the clock reaches it.
     */
    public volatile long retryAfter;
    public volatile long lastFlushTime;

    public DiagnosticLogger(ContextWrapper context) {
        appContext = context.getApplicationContext();
        store = new TelemetryStore(new File(appContext.getFilesDir(), "telemetry"));
        // Both servers can be pointed elsewhere in the app settings; the defaults are the real ones.
        SharedPreferences settings = ThemeUtils.getPreferences(appContext);
        // parseDsn returns null for a malformed DSN, and a null endpoint makes sendEvent and
        // sendStoredEnvelopes return without doing anything.
        sentryEndpoint = parseDsn(settings.getString("telemetry_dsn", "https://YOUR_PUBLIC_KEY@service.example/glitchtip/2"));
        environment = "beta";
        telemetryUrl = settings.getString("telemetry_url", "https://service.example/beta/api/telemetry");
        // The 32 hex characters of a UUID without dashes, cut to the first 16.
        launchId = UUID.randomUUID().toString().replace("-", "").substring(0, 16).toLowerCase(Locale.ROOT);
        // A single worker thread, so queued send tasks run one at a time in submission order.
        executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(0));
    }

    public static void install(ContextWrapper context) {
        // Locking the class around the null check makes install idempotent: a second call returns
        // without building another logger or replacing the crash handler again.
        synchronized (DiagnosticLogger.class) {
            if (instance != null) {
                return;
            }
            DiagnosticLogger logger = new DiagnosticLogger(context);
            instance = logger;
            // The previous handler is read before the new one is set, because after
            // setDefaultUncaughtExceptionHandler it can no longer be obtained.
            logger.previousHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(
                    new CrashHandler(logger));
            DohResolver.diagnostics = new ActivityEventHandler(10, logger);
            logger.executor.execute(new ExitInfoReporter(logger, 0));
        }
    }

    public void logInfo(String tag, String msg) {
        log(tag, msg, "info");
    }

    /**
     * The deque is kept at MAX_EVENTS under eventsLock: with 30 entries held, adding a 31st first
     * removes the oldest.
     */
    public void log(String tag, String msg, String level) {
        Breadcrumb event = new Breadcrumb(System.currentTimeMillis(), tag, msg, level);
        synchronized (eventsLock) {
            while (recentEvents.size() >= MAX_EVENTS) {
                recentEvents.removeFirst();
            }
            recentEvents.addLast(event);
        }
    }

    /**
     * Copies under the lock so executor tasks can iterate the breadcrumbs without holding
     * eventsLock or seeing later changes.
     */
    public ArrayList<Breadcrumb> snapshotEvents() {
        synchronized (eventsLock) {
            return new ArrayList<>(recentEvents);
        }
    }

    /**
     * Compare-and-set loop: returns false while now is within cooldownMs of the stored time,
     * otherwise stores now. If another thread changes the slot between get and compareAndSet, the
     * check is repeated with the new value. Example: last 1000, cooldown 5000; now 4000 gives
     * false, now 7000 stores 7000 and gives true.
     */
    public static boolean tryAcquire(AtomicLong slot, long now, long cooldownMs) {
        long last;
        do {
            last = slot.get();
            if (now - last < cooldownMs) {
                return false;
            }
        } while (!slot.compareAndSet(last, now));
        return true;
    }

    public DeviceInfo createClientContext() {
        return new DeviceInfo(
                appContext.getPackageName() + "@1.0.10-beta.23+23",
                String.valueOf(23),
                environment,
                channel,
                Build.VERSION.SDK_INT,
                webviewVersion,
                softwareRender,
                bridgeMode,
                launchId,
                webBundle,
                webviewPackage,
                multiProcess);
    }

    /**
     * Breadcrumbs, device context and time are captured on the calling thread, so the event shows
     * the state at call time rather than when the executor gets to it.
     */
    public void sendEvent(
            String type, String error, String component, Map<String, String> tags) {
        if (sentryEndpoint == null) {
            return;
        }
        ArrayList<Breadcrumb> events = snapshotEvents();
        DeviceInfo context = createClientContext();
        long now = System.currentTimeMillis();
        executor.execute(new EventSendTask(this, context, type, error, component, events, tags, now));
    }

    /**
     * Each round takes up to MAX_BATCH stored lines, wraps them in a hand-built JSON body and
     * posts it. The lines are inserted between the array brackets unchanged, so each stored line
     * must already be a complete JSON value.
     */
    public void flushQueue() {
        for (int round = 0; round < MAX_FLUSH_ROUNDS; round++) {
            ArrayList<String> lines = store.takeBatch(MAX_BATCH);
            if (lines.isEmpty()) {
                return;
            }
            // Capacity guess of about 192 characters per line plus 512 for the context object.
            StringBuilder body = new StringBuilder(lines.size() * 192 + 512);
            body.append("{\"context\":{");
            // A one-element array, so the helper calls can all update the same flag.
            boolean[] hasField = {false};
            LogSanitizer.appendStringIfPresent(body, hasField, "platform", "android");
            LogSanitizer.appendStringIfPresent(
                    body, hasField, "appVersion", "1.0.10-beta.23");
            LogSanitizer.appendLong(body, hasField, "versionCode", 23L);
            LogSanitizer.appendStringIfPresent(body, hasField, "channel", channel);
            LogSanitizer.appendStringIfPresent(body, hasField, "webBundle", webBundle);
            LogSanitizer.appendLong(body, hasField, "osApi", Build.VERSION.SDK_INT);
            LogSanitizer.appendStringIfPresent(body, hasField, "brand", LogSanitizer.sanitizeToken(Build.BRAND));
            LogSanitizer.appendStringIfPresent(body, hasField, "model", LogSanitizer.sanitizeToken(Build.MODEL));
            LogSanitizer.appendStringIfPresent(body, hasField, "webviewPackage", webviewPackage);
            LogSanitizer.appendStringIfPresent(body, hasField, "webviewVersion", webviewVersion);
            if (multiProcess != null) {
                LogSanitizer.appendBoolean(body, hasField, "multiProcess", multiProcess);
            }
            LogSanitizer.appendBoolean(body, hasField, "softwareRender", softwareRender);
            LogSanitizer.appendStringIfPresent(body, hasField, "renderMode", renderMode);
            LogSanitizer.appendStringIfPresent(body, hasField, "bridgeMode", bridgeMode);
            LogSanitizer.appendStringIfPresent(body, hasField, "launchId", launchId);
            body.append("},\"events\":[");
            for (int i = 0; i < lines.size(); i++) {
                if (i > 0) {
                    body.append(',');
                }
                body.append(lines.get(i));
            }
            body.append("]}");
            int code = postEnvelope(telemetryUrl, "application/json", null, body.toString());
            // 2xx counts as delivered; 400 and 413 are also treated as final, so those batches are
            // dropped rather than retried. Any other code, including -1 from postEnvelope, keeps
            // the lines and blocks flushing for 60 seconds.
            if ((code < 200 || code >= 300) && code != 400 && code != 413) {
                retryAfter = SystemClock.elapsedRealtime() + 60000L;
                return;
            }
            // Drop the lines just sent from the head of the stored queue.
            int sent = lines.size();
            if (sent > 0) {
                synchronized (store.lock) {
                    ArrayList<String> stored = store.readLines();
                    if (!stored.isEmpty()) {
                        if (sent >= stored.size()) {
                            store.queueFile.delete();
                        } else {
                            store.writeLines(new ArrayList<>(stored.subList(sent, stored.size())));
                        }
                    }
                }
            }
        }
    }

    /**
     * Empty or unreadable files and files over 49152 bytes are deleted without being sent.
     */
    public void sendStoredEnvelopes() {
        if (sentryEndpoint == null) {
            return;
        }
        ArrayList<File> files = store.envelopes();
        for (File file : files) {
            String body = null;
            if (file != null && file.isFile()) {
                try {
                    if (file.length() <= 49152L) {
                        body = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                    }
                } catch (IOException ignored) {
                }
            }
            if (body == null) {
                if (file != null) {
                    synchronized (store.lock) {
                        file.delete();
                    }
                }
                continue;
            }
            int code = postEnvelope(
                    sentryEndpoint.url,
                    "application/x-sentry-envelope",
                    sentryEndpoint.authHeader,
                    body);
            // 2xx and every 4xx except 429 delete the file. A 429, 5xx or -1 keeps the file and
            // any later ones and sets a 60-second backoff.
            if ((code >= 200 && code < 300) || (code >= 400 && code < 500 && code != 429)) {
                synchronized (store.lock) {
                    file.delete();
                }
            } else {
                retryAfter = SystemClock.elapsedRealtime() + 60000L;
                return;
            }
        }
    }

    public void flush() {
        // A second caller returns at once instead of waiting while another flush runs.
        if (!flushing.compareAndSet(false, true)) return;
        try {
            long now = SystemClock.elapsedRealtime();
            if (now < retryAfter) {
                return;
            }
            // Set only when sending is actually tried, not when the backoff returns early.
            lastFlushTime = now;
            // Stored envelopes are sent first; flushQueue is still called when envelope sending
            // stopped on a failure, and its own first post then tries the queue.
            sendStoredEnvelopes();
            flushQueue();
        } finally {
            flushing.set(false);
        }
    }

    /**
     * A value that sanitizes to empty leaves the previous value in place, so bad input cannot
     * clear a known package or version.
     */
    public void setWebInfo(String webviewPkg, String version) {
        String safePkg = LogSanitizer.sanitizeIdentifier(80, webviewPkg);
        String safeVer = LogSanitizer.sanitizeIdentifier(48, version);
        if (!safePkg.isEmpty()) {
            webviewPackage = safePkg;
        }
        if (!safeVer.isEmpty()) {
            webviewVersion = safeVer;
        }
    }

    /**
     * The JSON line is built now, timestamped with the current wall clock, and handed to the
     * executor. It is dropped when the event name sanitizes to empty.
     */
    public void captureEvent(
            String event,
            String flowId,
            String stage,
            String outcome,
            String code,
            Integer status,
            Long durationMs,
            Integer retryCount,
            String errorType,
            String path,
            String detail) {
        String json = buildEventJson(
                event, System.currentTimeMillis(), flowId, stage, outcome, code,
                status, durationMs, retryCount, errorType, path, detail, null, null);
        if (json == null) {
            return;
        }
        executor.execute(new DiagnosticsFlushTask(
                this, json, 1));
    }

    /**
     * Both fields are written under modeLock so code that reads them under the same lock sees them
     * change together.
     */
    public void setMode(String mode) {
        String safe = RenderModes.normalizeRenderMode(mode);
        synchronized (modeLock) {
            modeOverridden = true;
            renderMode = safe;
        }
    }

    public static String buildEventJson(String event, long ts, String flowId, String stage,
            String outcome, String code, Integer status, Long durationMs,
            Integer retryCount, String errorType, String path, String detail,
            String theme, String viewport) {
        String safeEvent = LogSanitizer.sanitizeIdentifier(48, event);
        if (safeEvent.isEmpty()) {
            return null;
        }
        StringBuilder ev = new StringBuilder(192)
                .append('{');
        boolean[] hasField = {false};
        LogSanitizer.appendStringIfPresent(ev, hasField, "event", safeEvent);
        LogSanitizer.appendLong(ev, hasField, "ts", ts);
        LogSanitizer.appendStringIfPresent(ev, hasField, "flowId", LogSanitizer.sanitizeIdentifier(64, flowId));
        LogSanitizer.appendStringIfPresent(ev, hasField, "stage", LogSanitizer.sanitizeIdentifier(48, stage));
        LogSanitizer.appendStringIfPresent(ev, hasField, "outcome", LogSanitizer.sanitizeIdentifier(48, outcome));
        LogSanitizer.appendStringIfPresent(ev, hasField, "code", LogSanitizer.sanitizeIdentifier(48, code));
        if (status != null) {
            LogSanitizer.appendLong(ev, hasField, "status", status);
        }
        if (durationMs != null && durationMs >= 0) {
            LogSanitizer.appendLong(ev, hasField, "durationMs", durationMs);
        }
        if (retryCount != null && retryCount >= 0) {
            LogSanitizer.appendLong(ev, hasField, "retryCount", retryCount);
        }
        LogSanitizer.appendStringIfPresent(ev, hasField, "errorType", LogSanitizer.sanitizeIdentifier(48, errorType));
        LogSanitizer.appendStringIfPresent(ev, hasField, "path", LogSanitizer.normalizePath(path));
        LogSanitizer.appendStringIfPresent(ev, hasField, "detail", LogSanitizer.sanitizeMessage(160, detail));
        if ("dark".equals(theme) || "light".equals(theme)) {
            LogSanitizer.appendStringIfPresent(ev, hasField, "theme", theme);
        }
        if (viewport != null && viewport.matches("[0-9]{2,5}x[0-9]{2,5}(@[0-9.]{1,5})?")) {
            LogSanitizer.appendStringIfPresent(ev, hasField, "viewport", viewport);
        }
        ev.append('}');
        return ev.toString();
    }

    /**
     * Reports the failure three ways: an error breadcrumb, a queued event line and an envelope
     * event tagged with the surface.
     */
    public void onWebViewInitError(String surface, Throwable e) {
        String type = e.getClass().getSimpleName();
        String msg = LogSanitizer.sanitizeMessage(120, e.getMessage());
        String summary = "surface=" + surface + " type=" + type + (msg.isEmpty() ? "" : " " + msg);
        log("webview", summary, "error");
        captureEvent("webview.init_error", null, surface, "error",
                "WEBVIEW_UNAVAILABLE", null, null, null, type, null, summary);
        LinkedHashMap<String, String> tags = new LinkedHashMap<>();
        tags.put("surface", surface);
        sendEvent("WebViewUnavailable", summary, "webview_init", tags);
    }

    /**
     * The breadcrumb and event line are written on every call. Only the envelope event below is
     * throttled, and priority is passed as the event line's status.
     */
    public void onRenderProcessGone(String surface, boolean didCrash, int priority, String recoveryAction) {
        String outcome = didCrash ? "RENDER_CRASH" : "RENDER_KILLED";
        String action = LogSanitizer.sanitizeIdentifier(32, recoveryAction);
        String msg = "surface=" + surface + " didCrash=" + didCrash
                + " priority=" + priority + (action.isEmpty() ? "" : " action=" + action);
        log("webview", msg, "error");
        captureEvent("webview.render_gone", null, surface,
                didCrash ? "error" : "killed", outcome, priority, null, null,
                "RenderProcessGone", null, msg);
        // Report at most once per window unless the crash kind changed.
        long now = SystemClock.elapsedRealtime();
        long prev;
        do {
            prev = lastRenderGoneTime.get();
            // The envelope event is skipped only when both conditions hold: less than 1500 ms
            // since the last one and the same crash kind. Example: a crash at 10000 and a kill at
            // 10500 both send; two crashes at 10000 and 10500 send one.
            if (now - prev < RENDER_CRASH_MS && renderCrashed == didCrash) {
                return;
            }
        } while (!lastRenderGoneTime.compareAndSet(prev, now));
        renderCrashed = didCrash;
        LinkedHashMap<String, String> tags = new LinkedHashMap<>();
        tags.put("surface", surface);
        tags.put("did_crash", didCrash ? "1" : "0");
        if (!action.isEmpty()) {
            tags.put("recovery_action", action);
        }
        sendEvent("WebViewRenderProcessGone", msg, "render_process_gone", tags);
    }

    /**
     * The throttle comes first, so for 5 seconds after an accepted error every later sub-resource
     * error is dropped completely, breadcrumb included. requestId is passed as the event detail.
     */
    public void onSubResourceError(Integer status, String stage, String code,
            String requestPath, String requestId) {
        long now = SystemClock.elapsedRealtime();
        if (!tryAcquire(lastSubResourceErrorTime, now, SUB_ERROR_MS)) {
            return;
        }
        String path = LogSanitizer.normalizePath(requestPath);
        log("webview", stage + " " + code + " " + path, "warning");
        captureEvent("webview.sub_error", null, stage, "error",
                code, status, null, null, "WebSubResourceError",
                requestPath, requestId);
    }

    public String shortLaunchId() {
        return launchId.length() >= 8 ? launchId.substring(0, 8) : launchId;
    }

    /**
     * Returns at once with launch ids and whether an endpoint is configured. The report goes to
     * the executor, so "ok" is true whether or not it is later delivered.
     */
    public JSONObject runDiagnostic(int chromiumMajor, String note, String summary) {
        String cleanNote = LogSanitizer.sanitizeMessage(80, note);
        String cleanSummary = LogSanitizer.sanitizeMessage(120, summary);
        StringBuilder body = new StringBuilder();
        body.append("mode=").append(renderMode)
                .append(" sw=").append(softwareRender ? "1" : "0")
                .append(" cm=").append(chromiumMajor)
                .append(" bridge=").append(bridgeMode);
        if (!cleanSummary.isEmpty()) {
            body.append(" ").append(cleanSummary);
        }
        if (!cleanNote.isEmpty()) {
            body.append(" note=").append(cleanNote);
        }
        String msg = LogSanitizer.sanitizeMessage(160, body.toString());
        log("debug", "manual_diagnostic " + msg, "info");
        String detailJson = buildEventJson("app.ready", System.currentTimeMillis(), null, "manual_diagnostic",
                "reported", "MANUAL_DIAG", null, null, null, null, "/", msg, null, null);
        ArrayList<Breadcrumb> eventsSnapshot = snapshotEvents();
        DeviceInfo clientContext = createClientContext();
        long now = System.currentTimeMillis();
        executor.execute(new DiagnosticReportTask(this, detailJson, chromiumMajor, clientContext, msg, eventsSnapshot, now));
        JSONObject result = new JSONObject();
        try {
            result.put("ok", true);
            result.put("launchId", launchId);
            result.put("shortLaunchId", shortLaunchId());
            result.put("androidDsnConfigured", sentryEndpoint != null);
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * Returns the HTTP status, or -1 for any exception, including timeouts, bad URLs and proxy
     * lookup errors. Because redirects are not followed, a 3xx is returned as is, and both senders
     * treat it as a failure.
     */
    public static int postEnvelope(String url, String contentType, String sentryAuth, String body) {
        HttpURLConnection conn = null;
        try {
            Proxy proxy = WebViewProxy.proxyFor(url);
            URL target = new URL(url);
            conn = (HttpURLConnection) (proxy == Proxy.NO_PROXY ? target.openConnection() : target.openConnection(proxy));
            conn.setRequestMethod("POST");
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(10000);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type", contentType);
            if (sentryAuth != null && !sentryAuth.isEmpty()) {
                conn.setRequestProperty("X-Sentry-Auth", sentryAuth);
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // With a fixed length the body streams straight out without the connection buffering
            // it all first.
            conn.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(bytes);
            }
            return conn.getResponseCode();
        } catch (Exception ignored) {
            return -1;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Before API 30 or on any error this returns an empty string. It reads at most 4096 bytes and
     * keeps only trimmed stack-frame lines and the main-thread header, joined by " ; ". It stops
     * adding lines once the summary reaches 300 characters. When no line matches, the raw text is
     * used instead, and either result is cut to 320 characters by the sanitizer.
     */
    public static String readTrace(ApplicationExitInfo info) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return "";
        }
        try (InputStream in = info.getTraceInputStream()) {
            if (in == null) {
                return "";
            }
            byte[] buffer = new byte[4096];
            int total = 0;
            while (total < buffer.length) {
                int read = in.read(buffer, total, buffer.length - total);
                if (read <= 0) {
                    break;
                }
                total += read;
            }
            if (total <= 0) {
                return "";
            }
            String raw = new String(buffer, 0, total, StandardCharsets.UTF_8);
            // Keep only stack frames and the main thread header.
            StringBuilder summary = new StringBuilder(320);
            for (String line : raw.split("\n")) {
                String trimmed = line.trim();
                if (trimmed.startsWith("at ")
                        || trimmed.startsWith("native:")
                        || trimmed.startsWith("\"main\"")) {
                    if (summary.length() > 0) {
                        summary.append(" ; ");
                    }
                    summary.append(trimmed);
                    if (summary.length() >= 300) {
                        break;
                    }
                }
            }
            return LogSanitizer.sanitizeMessage(320, summary.length() > 0 ? summary.toString() : raw);
        } catch (Throwable ignored) {
            return "";
        }
    }

    /** Builds the envelope endpoint from a DSN, or returns null if the DSN is malformed. */
    private static DsnEndpoint parseDsn(String dsn) {
        try {
            URI uri = URI.create(dsn);
            String scheme = uri.getScheme();
            if (!"https".equals(scheme) && !"http".equals(scheme)) {
                return null;
            }
            String key = uri.getRawUserInfo();
            // The user-info part is the public key: 8 to 128 letters, digits, '_' or '-', with no
            // ':' password part.
            if (key == null || key.isEmpty() || key.contains(":") || !key.matches("[A-Za-z0-9_-]{8,128}")) {
                return null;
            }
            String host = uri.getHost();
            if (host == null || host.isEmpty()) {
                return null;
            }
            int port = uri.getPort();
            String path = uri.getPath();
            if (path == null || path.isEmpty()) {
                return null;
            }
            // Trailing slashes are trimmed so the last segment is the project id.
            while (path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
            int slash = path.lastIndexOf('/');
            if (slash < 0 || slash + 1 >= path.length()) {
                return null;
            }
            String projectId = path.substring(slash + 1);
            if (!projectId.matches("[0-9]{1,18}")) {
                return null;
            }
            // Any segments before the project id are kept as a path prefix, and each must be made
            // only of letters, digits, '_' or '-'.
            String pathPrefix = path.substring(0, slash);
            if (!pathPrefix.isEmpty() && !pathPrefix.matches("(?:/[A-Za-z0-9_-]+)+")) {
                return null;
            }
            // getPort is -1 when no port is given, so the authority is then just the host.
            String authority = port > 0 ? host + ":" + port : host;
            return new DsnEndpoint(dsn, key, scheme + "://" + authority + pathPrefix + "/api/" + projectId + "/envelope/");
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }
}
