/*
 * Serves the web app bundled in the assets to a WebView as WebResourceResponse objects, every one
 * marked Cache-Control no-store. loadRevision reads the revision id once per instance under the
 * instance lock and caches it, null included. loadIndexHtml reads the index page, injects a base
 * tag and meta tags in place of the first plain <head> tag, and points quoted absolute /static/
 * references at the base path. assetResponse streams any other asset with a MIME type picked from
 * its extension. readLimited caps how much of a file is read into memory, and buildResponse wraps
 * a stream in a 200 response.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;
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
 * Serves the bundled copy of the web app from the assets: its revision, the index page with the
 * base path injected, and the other asset files.
 */
public final class BundledShell {
    /**
     * Set by the first loadRevision call, so later calls return the cached revision, even a null
     * one.
     */
    public boolean revisionRequested;
    public final Context contextObj;
    public final String basePath;
    public final SharedPreferences prefs;
    /**
     * Either a lowercase hex string of 8 to 64 characters or null, when the asset is missing,
     * unreadable, over 1 MiB or malformed.
     */
    public String revision;

    /**
     * revisionRequested starts false and revision starts null until loadRevision() runs.
     */
    public BundledShell(MainActivity activity) {
        // Keeps the application context rather than the activity itself.
        contextObj = activity.getApplicationContext();
        basePath = "/beta";
        prefs = activity.getApplicationContext().getSharedPreferences("bundled-shell", Context.MODE_PRIVATE);
    }

    /**
     * Returns a 204 response with an empty body and the same no-store header as buildResponse.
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

    public String loadRevision() {
        // Locking the instance makes concurrent first calls read the asset only once; the flag is
        // set before reading, so a failed read is never retried.
        synchronized (this) {
            if (revisionRequested) return revision;
            revisionRequested = true;
            try (
                InputStream source = contextObj
                    .getAssets()
                    .open("web/bundled-shell.json")
            ) {
                // optString gives "" when the key is absent, and "" fails the pattern below, so
                // the revision becomes null.
                String value = new JSONObject(
                    new String(
                        readLimited(source, 1024 * 1024),
                        StandardCharsets.UTF_8
                    )
                ).optString("revision", "");
                // "deadbeef" passes with eight hex characters, while "DEADBEEF" (uppercase) and
                // "abc" (too short) both give null.
                revision = value.matches("[a-f0-9]{8,64}") ? value : null;
            } catch (Exception ignored) {
                revision = null;
            }
            return revision;
        }
    }

    /**
     * Reads at most 2 MiB of index.html; a larger file makes readLimited throw IOException, which
     * propagates to the caller.
     */
    public WebResourceResponse loadIndexHtml() throws IOException {
        byte[] value;
        try (
            InputStream source = contextObj.getAssets().open("web/index.html")
        ) {
            value = readLimited(source, 2 * 1024 * 1024);
        }
        String html = new String(value, StandardCharsets.UTF_8);
        String basePath = this.basePath;
        if (basePath == null) {
            basePath = "";
        }
        // Only inject a base path that is empty or made of plain path segments.
        if (basePath.matches("|/[A-Za-z0-9_-]+(?:/[A-Za-z0-9_-]+)*")) {
            // Only an exact "<head>" is found, so a head tag carrying attributes, such as <head
            // lang="en">, leaves the page unchanged apart from being served.
            int headStart = html.indexOf("<head>");
            if (headStart >= 0) {
                boolean beta = "/beta".equals(basePath);
                // "/beta" gives a base href of "/beta/"; an empty path gives "/".
                String basePrefix = basePath.isEmpty() ? "/" : basePath + "/";
                // For "/beta" the bridge-base-path meta is left empty and an extra storage-scope
                // meta names beta; any other path is written into bridge-base-path itself.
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
                // With "/beta", "\"/static/app.js" becomes "\"/beta/static/app.js"; both quote
                // styles are rewritten, unquoted references are not.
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
     * The stream is handed to the response unread, so the WebView consumes it; a missing asset
     * throws IOException from open.
     */
    public WebResourceResponse assetResponse(String relativePath) throws IOException {
        InputStream stream = contextObj.getAssets().open(relativePath);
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
        // Only text types, JSON and SVG get a utf-8 charset; binary types get null.
        String encoding =
            mime.startsWith("text/") ||
            "application/json".equals(mime) ||
            "image/svg+xml".equals(mime)
                ? "utf-8"
                : null;
        return buildResponse(mime, encoding, stream);
    }

    /**
     * Keeps a running total and throws once it passes maxBytes, so a file of exactly maxBytes is
     * accepted; with a 1 MiB limit, 1048577 bytes fail on the read that crosses it. The caller
     * closes the stream.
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

    /**
     * Wraps a stream in a 200 OK response with the same no-store header used by noContentResponse.
     */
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
}
