package app.core;

import android.content.Context;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Locale;

import land.deepseek.app.MainActivity;

import org.json.JSONObject;

/**
 * Depending on the constructor, the four fields hold either loader state (Context, base path,
 * SharedPreferences, cached revision) or UI state (chat, import, read-aloud, update). Each method
 * casts the fields to one of these two groups, so calling a method from the other group throws
 * ClassCastException.
 */
public final class BundledShell {
    /**
     * The flag is true but every item is null, so activeCount() is 0 and every status check is
     * false.
     */
    public static final BundledShell empty = new BundledShell(true, null, null, null, null);

    // Depending on the constructor these hold either the shell loader's context, base path,
    // preferences and cached revision, or the running chat, import, read-aloud and update state.
    public boolean revisionRequested;
    public final Object shareSummary;
    public final Object historyImport;
    public final Object readAloudItem;
    public Object inAppUpdate;

    public BundledShell(
        boolean revisionRequested,
        ShareSummary shareSummary,
        HistoryImportState historyImport,
        ReadAloudItem readAloudItem,
        DownloadProgress inAppUpdate
    ) {
        this.revisionRequested = revisionRequested;
        this.shareSummary = shareSummary;
        this.historyImport = historyImport;
        this.readAloudItem = readAloudItem;
        this.inAppUpdate = inAppUpdate;
    }

    /**
     * Loader form. revisionRequested starts false and inAppUpdate starts null until loadRevision()
     * runs.
     */
    public BundledShell(MainActivity activity) {
        shareSummary = activity.getApplicationContext();
        historyImport = "/beta";
        readAloudItem = activity.getApplicationContext().getSharedPreferences("bundled-shell", 0);
    }

    /**
     * The separator goes only between parts, never before the first. An empty part still adds a
     * separator if the builder is non-empty.
     */
    public static void appendSeparated(StringBuilder builder, String part) {
        if (builder.length() > 0) {
            builder.append(" \u00b7 ");
        }
        builder.append(part);
    }

    /**
     * Empty 204 body, marked no-store so the WebView does not cache the empty result.
     */
    public static WebResourceResponse noContentResponse() {
        return new WebResourceResponse(
            "text/plain",
            "utf-8",
            204,
            "No Content",
            Collections.singletonMap("Cache-Control", "no-store"),
            new ByteArrayInputStream(new byte[0])
        );
    }

    /**
     * Reads the asset at most once per instance; later calls return the cached value, even when it
     * is null. Holding the lock means concurrent callers share that single read. A missing asset,
     * a file over 1 MiB (1048576 bytes) or bad JSON all give null.
     */
    public String loadRevision() {
        synchronized (this) {
            if (revisionRequested) return (String) inAppUpdate;
            revisionRequested = true;
            try (
                InputStream source = ((Context) shareSummary)
                    .getAssets()
                    .open("web/bundled-shell.json")
            ) {
                String value = new JSONObject(
                    new String(
                        readLimited(source, 1024 * 1024),
                        StandardCharsets.UTF_8
                    )
                ).optString("revision", "");
                // Only 8 to 64 lowercase hex characters pass. "a1b2c3d4" is kept; "A1B2C3D4" and a
                // 7-character value become null.
                inAppUpdate = value.matches("[a-f0-9]{8,64}") ? value : null;
            } catch (Exception ignored) {
                inAppUpdate = null;
            }
            return (String) inAppUpdate;
        }
    }

    public WebResourceResponse loadIndexHtml() throws IOException {
        byte[] value;
        try (
            InputStream source = ((Context) shareSummary).getAssets().open("web/index.html")
        ) {
            value = readLimited(source, 2 * 1024 * 1024);
        }
        String html = new String(value, StandardCharsets.UTF_8);
        String basePath = (String) historyImport;
        if (basePath == null) {
            basePath = "";
        }
        // Only inject a base path that is empty or made of plain path segments.
        if (basePath.matches("|/[A-Za-z0-9_-]+(?:/[A-Za-z0-9_-]+)*")) {
            // Only the first literal "<head>" is replaced. A head tag with attributes does not
            // match, so nothing is injected.
            int headStart = html.indexOf("<head>");
            if (headStart >= 0) {
                // For "/beta" the meta base path is left empty and a beta storage-scope meta is
                // added instead.
                boolean beta = "/beta".equals(basePath);
                // "/beta" gives base href "/beta/"; an empty base path gives "/".
                String basePrefix = basePath.isEmpty() ? "/" : basePath + "/";
                String injection =
                    "<head><base href=\"" +
                    basePrefix +
                    "\"><meta name=\"bridge-base-path\" content=\"" +
                    (beta ? "" : basePath) +
                    "\">" +
                    (beta
                        ? "<meta name=\"bridge-storage-scope\" content=\"beta\">"
                        : "");
                html =
                    html.substring(0, headStart) +
                    injection +
                    html.substring(headStart + "<head>".length());
                // Root-relative URLs ignore <base>, so quoted "/static/" references are rewritten.
                // For example, "/static/app.js" becomes "/beta/static/app.js".
                if (!basePath.isEmpty()) {
                    html = html
                        .replace("\"/static/", "\"" + basePrefix + "static/")
                        .replace("'/static/", "'" + basePrefix + "static/");
                }
            }
        }
        return buildResponse(
            "text/html",
            "utf-8",
            new ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8))
        );
    }

    /**
     * Throws IOException when the asset is missing. The open stream passes to the response, which
     * is responsible for closing it. The MIME type comes from the lowercased extension, with
     * octet-stream when none matches. A charset is set only for text, JSON and SVG.
     */
    public WebResourceResponse assetResponse(String relativePath) throws IOException {
        InputStream stream = ((Context) shareSummary).getAssets().open(relativePath);
        String path = relativePath.toLowerCase(Locale.ROOT);
        String mime = "application/octet-stream";
        if (path.endsWith(".js") || path.endsWith(".mjs")) mime =
            "text/javascript";
        else if (path.endsWith(".css")) mime = "text/css";
        else if (path.endsWith(".html")) mime = "text/html";
        else if (path.endsWith(".svg")) mime = "image/svg+xml";
        else if (path.endsWith(".json")) mime = "application/json";
        else if (path.endsWith(".woff2")) mime = "font/woff2";
        else if (path.endsWith(".woff")) mime = "font/woff";
        else if (path.endsWith(".ttf")) mime = "font/ttf";
        else if (path.endsWith(".png")) mime = "image/png";
        else if (path.endsWith(".jpg") || path.endsWith(".jpeg")) mime =
            "image/jpeg";
        else if (path.endsWith(".gif")) mime = "image/gif";
        else if (path.endsWith(".webp")) mime = "image/webp";
        else if (path.endsWith(".ico")) mime = "image/x-icon";
        String encoding =
            mime.startsWith("text/") ||
            "application/json".equals(mime) ||
            "image/svg+xml".equals(mime)
                ? "utf-8"
                : null;
        return buildResponse(mime, encoding, stream);
    }

    /**
     * Exactly maxBytes is allowed; the first read that pushes the total past maxBytes throws
     * before anything more is buffered.
     */
    public static byte[] readLimited(InputStream input, int maxBytes)
        throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int total = 0;
        int read;
        while ((read = input.read(buffer)) != -1) {
            total += read;
            if (total > maxBytes) throw new IOException(
                "bundled shell is too large"
            );
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    public static WebResourceResponse buildResponse(
        String mime,
        String encoding,
        InputStream stream
    ) {
        return new WebResourceResponse(
            mime,
            encoding,
            200,
            "OK",
            Collections.singletonMap("Cache-Control", "no-store"),
            stream
        );
    }

    /**
     * Chat and import count only while revisionRequested is true; read-aloud and update always
     * count.
     */
    public int activeCount() {
        return (
            (revisionRequested && (ShareSummary) shareSummary != null ? 1 : 0) +
            (revisionRequested && (HistoryImportState) historyImport != null ? 1 : 0) +
            ((ReadAloudItem) readAloudItem != null ? 1 : 0) +
            ((DownloadProgress) inAppUpdate != null ? 1 : 0)
        );
    }

    public boolean hasAnyActive() {
        return (revisionRequested &&
            ((ShareSummary) shareSummary != null || (HistoryImportState) historyImport != null)) ||
            (ReadAloudItem) readAloudItem != null;
    }

    public boolean isAnyActive() {
        return isBusy() || (ReadAloudItem) readAloudItem != null;
    }

    public boolean isBusy() {
        return (revisionRequested &&
            ((ShareSummary) shareSummary != null || (HistoryImportState) historyImport != null)) ||
            (DownloadProgress) inAppUpdate != null;
    }

    public boolean isPrefsOnly() {
        return (ReadAloudItem) readAloudItem != null && activeCount() == 1;
    }

    /**
     * Only meaningful when exactly one item is active. An update counts as complete when
     * totalBytes <= 0.
     */
    public boolean isComplete() {
        if (activeCount() != 1) return false;
        DownloadProgress update = (DownloadProgress) inAppUpdate;
        if (update != null) return update.totalBytes <= 0L;
        HistoryImportState importState = (HistoryImportState) historyImport;
        return (
            (revisionRequested &&
                importState != null &&
                importState.complete) ||
            (revisionRequested && (ShareSummary) shareSummary != null)
        );
    }

    /**
     * An update always reports 100. An import reports its totalCount as the progress value.
     */
    public int getProgress() {
        if (activeCount() != 1) return 0;
        if ((DownloadProgress) inAppUpdate != null) return 100;
        HistoryImportState importState = (HistoryImportState) historyImport;
        return revisionRequested && importState != null
            ? importState.totalCount
            : 0;
    }

    /**
     * Returns null unless exactly one item is active. Labels are checked in this order:
     * read-aloud, import, update, chat.
     */
    public String getStatusLabel() {
        if (activeCount() != 1) return null;
        ReadAloudItem item = (ReadAloudItem) readAloudItem;
        if (item != null) {
            return item.paused ? "resume-tts" : "pause-tts";
        }
        if (revisionRequested && (HistoryImportState) historyImport != null) return "pause-import";
        if ((DownloadProgress) inAppUpdate != null) return "cancel-update";
        if (revisionRequested && (ShareSummary) shareSummary != null) return "stop-chat";
        return null;
    }

    /**
     * Copy that keeps the current update while replacing the other state.
     */
    public BundledShell withState(
        boolean revisionRequested,
        ShareSummary shareSummary,
        HistoryImportState historyImport,
        ReadAloudItem readAloudItem
    ) {
        return new BundledShell(
            revisionRequested,
            shareSummary,
            historyImport,
            readAloudItem,
            (DownloadProgress) inAppUpdate
        );
    }
}
