/*
 * Serializes a message report or an uncaught throwable into one Sentry envelope string. build and
 * buildCrashReport each write the exception JSON and pass it to envelope(), which adds the event
 * fields, tags, device and WebView contexts, the user and the newest breadcrumbs. It then prefixes
 * the envelope header and an item header that gives the event's UTF-8 length. Each builder makes
 * up to three attempts, using the FRAMES and CRUMBS entries of the same index, and stops at the
 * first envelope within MAX_BYTES; the third attempt is returned whatever its size.
 */
package diagnostics;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import app.core.Breadcrumb;
import app.core.DeviceInfo;
import app.core.LogSanitizer;
import report.DsnEndpoint;

/**
 * Builds error reports as Sentry envelopes: a header line, an item header line and the event JSON,
 * newline-separated. Each result stays within 48 KiB: stack frames and breadcrumbs are cut until
 * it fits. No I/O and no locks, so the crash handler can call it.
 */
public final class DiagnosticReports {
    /**
     * 48 × 1024, compared with the whole envelope's UTF-8 byte count, header lines included.
     */
    private static final int MAX_BYTES = 49152;
    /**
     * Frames kept per throwable at each step; read by the same index as CRUMBS, so both arrays
     * need the same length.
     */
    private static final int[] FRAMES = {64, 16, 4};
    private static final int[] CRUMBS = {30, 10, 0};

    private DiagnosticReports() {
    }

    /** A report of the given type whose value is the message, e.g. "WebViewBlankScreen". */
    public static String build(DsnEndpoint endpoint, DeviceInfo info, String type, String message,
            String level, String component, List<Breadcrumb> breadcrumbs, Map<String, String> tags,
            long tsMs) {
        String envelope = null;
        // A message report has no stack frames, so only the breadcrumb count shrinks between
        // steps: 30, then 10, then none.
        for (int step = 0; step < FRAMES.length; step++) {
            StringBuilder ex = new StringBuilder("{\"values\":[{");
            boolean[] f = {false};
            LogSanitizer.appendStringIfPresent(ex, f, "type", LogSanitizer.sanitizeIdentifier(64, type));
            LogSanitizer.appendStringIfPresent(ex, f, "value", LogSanitizer.sanitizeMessage(2048, message));
            // Every attempt calls envelope() again, which draws a new event id each time.
            envelope = envelope(endpoint, info, level, component, ex.append("}]}").toString(),
                    breadcrumbs, CRUMBS[step], tags, tsMs);
            // The cap is on bytes, not chars: a 2,000-char text of three-byte characters already
            // takes 6,000 bytes.
            if (envelope.getBytes(StandardCharsets.UTF_8).length <= MAX_BYTES) {
                break;
            }
        }
        // This is still over MAX_BYTES when even the last step was too large.
        return envelope;
    }

    /** A fatal report of an uncaught exception, with its causes and their stack frames. */
    public static String buildCrashReport(DsnEndpoint endpoint, DeviceInfo info, Throwable error,
            List<Breadcrumb> breadcrumbs, Map<String, String> tags, long tsMs) {
        ArrayList<Throwable> chain = new ArrayList<>();
        // At most four throwables are kept, and the contains check stops a cause chain that loops
        // back: A caused by B caused by A keeps only A and B.
        for (Throwable t = error; t != null && chain.size() < 4 && !chain.contains(t); t = t.getCause()) {
            chain.add(t);
        }
        String envelope = null;
        // Each step rebuilds the whole exception list with fewer frames per throwable (64, 16, 4)
        // and fewer breadcrumbs (30, 10, 0).
        for (int step = 0; step < FRAMES.length; step++) {
            // Sentry lists chained exceptions innermost cause first, the thrown one last.
            StringBuilder ex = new StringBuilder("{\"values\":[");
            // chain[0] is the thrown throwable, so for [A thrown, B its cause] B is written first
            // and A last.
            for (int i = chain.size() - 1; i >= 0; i--) {
                Throwable t = chain.get(i);
                boolean[] f = {false};
                ex.append('{');
                LogSanitizer.appendStringIfPresent(ex, f, "type", t.getClass().getSimpleName());
                LogSanitizer.appendStringIfPresent(ex, f, "value", LogSanitizer.sanitizeMessage(500, t.getMessage()));
                // Module is the package part of the binary name: java.lang.IllegalStateException
                // gives java.lang, and a class in the default package gives an empty string.
                String name = t.getClass().getName();
                LogSanitizer.appendStringIfPresent(ex, f, "module",
                        name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : "");
                // Only the thrown throwable, written last at i == 0, is marked as unhandled and
                // caught by the uncaught-exception handler.
                if (i == 0) {
                    LogSanitizer.appendRawIfPresent(ex, f, "mechanism",
                            "{\"type\":\"UncaughtExceptionHandler\",\"handled\":false}");
                }
                LogSanitizer.appendRawIfPresent(ex, f, "stacktrace", frames(t.getStackTrace(), FRAMES[step]));
                ex.append(i > 0 ? "}," : "}");
            }
            envelope = envelope(endpoint, info, "fatal", "crash", ex.append("]}").toString(),
                    breadcrumbs, CRUMBS[step], tags, tsMs);
            if (envelope.getBytes(StandardCharsets.UTF_8).length <= MAX_BYTES) {
                break;
            }
        }
        return envelope;
    }

    /** The innermost max frames, oldest call first as Sentry wants; null without frames. */
    private static String frames(StackTraceElement[] trace, int max) {
        // A null or empty trace, or a max of zero, yields no stacktrace object.
        int n = trace == null ? 0 : Math.min(trace.length, max);
        if (n == 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder("{\"frames\":[");
        // Java puts the innermost call at index 0, so the first n frames are kept and written from
        // n-1 down to 0; with 100 frames and max 16, frames 15 down to 0 are sent.
        for (int i = n - 1; i >= 0; i--) {
            StackTraceElement e = trace[i];
            boolean[] f = {false};
            sb.append('{');
            LogSanitizer.appendStringIfPresent(sb, f, "module", e.getClassName());
            LogSanitizer.appendStringIfPresent(sb, f, "function", e.getMethodName());
            LogSanitizer.appendStringIfPresent(sb, f, "filename", e.getFileName());
            // StackTraceElement reports an unknown line as a negative number (-2 for native
            // methods), so only positive line numbers are sent.
            if (e.getLineNumber() > 0) {
                LogSanitizer.appendLong(sb, f, "lineno", e.getLineNumber());
            }
            // Classes whose names start with app. or land. are flagged as the app's own code.
            LogSanitizer.appendBoolean(sb, f, "in_app",
                    e.getClassName().startsWith("app.") || e.getClassName().startsWith("land."));
            sb.append(i > 0 ? "}," : "}");
        }
        return sb.append("]}").toString();
    }

    private static String envelope(DsnEndpoint endpoint, DeviceInfo info, String level, String component,
            String exception, List<Breadcrumb> breadcrumbs, int maxCrumbs, Map<String, String> tags, long tsMs) {
        // UUID text without dashes, 32 hex digits; the same id goes into both the event and the
        // envelope header.
        String eventId = UUID.randomUUID().toString().replace("-", "");
        StringBuilder ev = new StringBuilder(4096).append('{');
        boolean[] f = {false};
        LogSanitizer.appendStringIfPresent(ev, f, "event_id", eventId);
        // Seconds with a millisecond fraction, as a raw JSON number: tsMs 1700000000123 becomes
        // 1700000000.123. Locale.ROOT keeps the decimal point; a comma-decimal locale would
        // produce invalid JSON.
        LogSanitizer.appendRawIfPresent(ev, f, "timestamp", String.format(Locale.ROOT, "%.3f", tsMs / 1000.0));
        LogSanitizer.appendStringIfPresent(ev, f, "platform", "java");
        LogSanitizer.appendStringIfPresent(ev, f, "level", level);
        LogSanitizer.appendStringIfPresent(ev, f, "logger", component);
        LogSanitizer.appendStringIfPresent(ev, f, "release", info.release);
        LogSanitizer.appendStringIfPresent(ev, f, "dist", info.dist);
        LogSanitizer.appendStringIfPresent(ev, f, "environment", info.environment);
        LogSanitizer.appendRawIfPresent(ev, f, "exception", exception);

        // Tags start with component, channel and launch_id, followed by the caller's entries with
        // keys and values passed through the sanitizers.
        StringBuilder t = new StringBuilder().append('{');
        boolean[] tf = {false};
        LogSanitizer.appendStringIfPresent(t, tf, "component", component);
        LogSanitizer.appendStringIfPresent(t, tf, "channel", info.channel);
        LogSanitizer.appendStringIfPresent(t, tf, "launch_id", info.launchId);
        if (tags != null) {
            for (Map.Entry<String, String> tag : tags.entrySet()) {
                LogSanitizer.appendStringIfPresent(t, tf, LogSanitizer.sanitizeIdentifier(32, tag.getKey()),
                        LogSanitizer.sanitizeMessage(200, tag.getValue()));
            }
        }
        LogSanitizer.appendRawIfPresent(ev, f, "tags", t.append('}').toString());

        StringBuilder c = new StringBuilder("{\"os\":{");
        // One flag array serves all four nested context objects and is set back to false each time
        // a new object opens.
        boolean[] cf = {false};
        LogSanitizer.appendStringIfPresent(c, cf, "name", "Android");
        LogSanitizer.appendStringIfPresent(c, cf, "version", info.osRelease);
        LogSanitizer.appendLong(c, cf, "api_level", info.apiLevel);
        c.append("},\"device\":{");
        cf[0] = false;
        LogSanitizer.appendStringIfPresent(c, cf, "brand", info.deviceBrand);
        LogSanitizer.appendStringIfPresent(c, cf, "model", info.deviceModel);
        c.append("},\"app\":{");
        cf[0] = false;
        LogSanitizer.appendStringIfPresent(c, cf, "app_version", info.appVersion);
        LogSanitizer.appendStringIfPresent(c, cf, "app_build", String.valueOf(info.buildNumber));
        LogSanitizer.appendStringIfPresent(c, cf, "channel", info.channel);
        LogSanitizer.appendStringIfPresent(c, cf, "web_bundle", info.webBundle);
        LogSanitizer.appendStringIfPresent(c, cf, "launch_id", info.launchId);
        c.append("},\"webview\":{");
        cf[0] = false;
        LogSanitizer.appendStringIfPresent(c, cf, "package", info.webviewPackage);
        LogSanitizer.appendStringIfPresent(c, cf, "version", info.webviewVersion);
        if (info.multiProcess != null) {
            LogSanitizer.appendBoolean(c, cf, "multi_process", info.multiProcess);
        }
        LogSanitizer.appendBoolean(c, cf, "software_render", info.softwareRender);
        LogSanitizer.appendStringIfPresent(c, cf, "bridge_mode", info.bridgeMode);
        LogSanitizer.appendRawIfPresent(ev, f, "contexts", c.append("}}").toString());
        LogSanitizer.appendRawIfPresent(ev, f, "user", "{\"id\":" + LogSanitizer.quote(info.userId) + "}");

        int size = breadcrumbs == null ? 0 : breadcrumbs.size();
        if (size > 0 && maxCrumbs > 0) {
            StringBuilder b = new StringBuilder("{\"values\":[");
            // Keeps the last maxCrumbs entries of the list: 45 crumbs with maxCrumbs 30 sends
            // indices 15 to 44. An empty list or a maxCrumbs of 0 leaves out the breadcrumbs key
            // entirely.
            for (int i = Math.max(0, size - maxCrumbs); i < size; i++) {
                Breadcrumb crumb = breadcrumbs.get(i);
                boolean[] bf = {false};
                // A comma goes before every entry except the first, which is detected by the
                // opening bracket still being the last char.
                b.append(b.charAt(b.length() - 1) == '[' ? "{" : ",{");
                LogSanitizer.appendRawIfPresent(b, bf, "timestamp", String.format(Locale.ROOT, "%.3f", crumb.timestamp));
                LogSanitizer.appendStringIfPresent(b, bf, "category", crumb.category);
                LogSanitizer.appendStringIfPresent(b, bf, "level", crumb.level);
                LogSanitizer.appendStringIfPresent(b, bf, "message", crumb.message);
                b.append('}');
            }
            LogSanitizer.appendRawIfPresent(ev, f, "breadcrumbs", b.append("]}").toString());
        }
        String event = ev.append('}').toString();

        // A new formatter is made per call because SimpleDateFormat is not thread-safe; the
        // literal 'Z' in the pattern is correct only because the zone is set to UTC next.
        SimpleDateFormat rfc3339 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        rfc3339.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuilder header = new StringBuilder().append('{');
        boolean[] hf = {false};
        LogSanitizer.appendStringIfPresent(header, hf, "event_id", eventId);
        LogSanitizer.appendStringIfPresent(header, hf, "sent_at", rfc3339.format(new Date()));
        LogSanitizer.appendStringIfPresent(header, hf, "dsn", endpoint.dsn);
        // The item length is the event's UTF-8 byte count, not its char count, so an é counts 2;
        // the trailing newline ends the event line.
        return header.append("}\n{\"type\":\"event\",\"length\":")
                .append(event.getBytes(StandardCharsets.UTF_8).length)
                .append("}\n").append(event).append('\n').toString();
    }
}
