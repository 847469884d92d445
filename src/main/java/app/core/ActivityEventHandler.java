/*
 * Serves as both an activity-result callback and a WebView message listener, choosing its
 * behaviour from kind and casting owner to match. Each activity result reads the MainActivity
 * field it consumes, and the permission, chooser and notification kinds also clear it. Page
 * messages are filtered by frame, view and origin, and oversize ones get at most an error reply.
 * The rest go to MainActivityConsumer together with a reply consumer wrapping the
 * JavaScriptReplyProxy. reportDnsResolve is separate and logs a rate-limited DNS event.
 */
package app.core;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import land.deepseek.app.BackgroundTaskService;
import land.deepseek.app.MainActivity;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import org.json.JSONObject;

/**
 * kind 1 handles the file chooser, 2 the microphone permission, 3 the export destination, and any
 * other the notification permission; kinds 5 to 9 are the page's message listeners (see
 * onPostMessage). reportDnsResolve expects a DiagnosticLogger owner.
 */
public final class ActivityEventHandler implements WebViewCompat.WebMessageListener, ActivityResultCallback {
    public final int kind;
    public final Object owner;

    public ActivityEventHandler(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    /**
     * value is a Boolean for the permission kinds (2 and default) and an ActivityResult for kinds
     * 1 and 3.
     */
    public void onActivityResult(Object value) {
        switch (kind) {
            case 2 -> {
                MainActivity activity = (MainActivity) owner;
                Boolean granted = (Boolean) value;
                PermissionRequest request = activity.permissionRequest;
                // The pending request is cleared before the null check, so it is consumed whatever
                // the outcome.
                activity.permissionRequest = null;
                if (request == null) return;
                // Granting needs all of: permission given, a live WebView, a chat-origin request
                // and a current page that passes isBetaUri; a null page URL is parsed as an empty
                // string.
                if (!granted || activity.webView == null || !MainActivity.isChatUri(request.getOrigin()) || !MainActivity.isBetaUri(Uri.parse(activity.webView.getUrl() == null ? "" : activity.webView.getUrl()))) {
                    request.deny();
                    activity.showToast("麦克风未授权，可在系统设置中开启");
                } else request.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
            }
            case 1 -> {
                MainActivity activity = (MainActivity) owner;
                ActivityResult result = (ActivityResult) value;
                // With no waiting chooser callback there is nothing to deliver, so the result is
                // dropped.
                if (activity.fileChooserCallback == null) return;
                int resultCode = result.resultCode;
                Intent resultIntent = result.data;
                Uri[] selected = null;
                if (resultCode == Activity.RESULT_OK && resultIntent != null) {
                    ClipData clipData = resultIntent.getClipData();
                    // A multiple selection arrives as ClipData, and items without a URI are
                    // skipped; for example, three items with one null URI yield two URIs. If every
                    // item lacks a URI, parseResult on the intent is used instead.
                    if (clipData != null && clipData.getItemCount() > 0) {
                        ArrayList<Uri> uris = new ArrayList<>(clipData.getItemCount());
                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            Uri uri = clipData.getItemAt(i).getUri();
                            if (uri != null) uris.add(uri);
                        }
                        selected = uris.isEmpty() ? WebChromeClient.FileChooserParams.parseResult(resultCode, resultIntent) : uris.toArray(new Uri[0]);
                    } else {
                        selected = WebChromeClient.FileChooserParams.parseResult(resultCode, resultIntent);
                    }
                }
                if (selected != null) {
                    // Only URIs accepted by ContentUriFilter are kept; UriArrayFactory builds the
                    // typed Uri[] that the callback needs.
                    selected = (Uri[]) Arrays.stream(selected).filter(new ContentUriFilter()).toArray(new UriArrayFactory());
                }
                // An empty or missing selection is reported as null, and the callback is then
                // cleared so it is answered only once.
                activity.fileChooserCallback.onReceiveValue(selected == null || selected.length == 0 ? null : selected);
                activity.fileChooserCallback = null;
            }
            case 3 -> {
                MainActivity activity = (MainActivity) owner;
                ActivityResult result = (ActivityResult) value;
                Uri uri = result.resultCode == Activity.RESULT_OK && result.data != null ? result.data.getData() : null;
                DownloadExporter exporter = activity.downloadExporter;
                // Proceeds only when an export is waiting on a temp file and no output is open
                // yet; otherwise the result is ignored.
                if (exporter == null || exporter.tempFile == null || exporter.output != null) return;
                File temporary = exporter.tempFile;
                // tempFile is detached first, so a repeated result cannot copy or delete the same
                // file twice.
                exporter.tempFile = null;
                // A cancelled picker deletes the temporary file; a chosen URI hands the file to
                // ApkCopyTask on the exporter's executor.
                if (uri == null) temporary.delete();
                else exporter.executor.execute(new ApkCopyTask(exporter, temporary, uri, 0));
            }
            default -> {
                MainActivity activity = (MainActivity) owner;
                Boolean granted = (Boolean) value;
                // The prompted flag is stored whether or not permission was granted.
                activity.getSharedPreferences("app-notifications", Context.MODE_PRIVATE).edit().putBoolean("prompted", true).apply();
                Consumer waiting = activity.notificationCallback;
                long requestId = activity.pendingRequestId;
                activity.notificationCallback = null;
                // The callback and id are reset before the callback runs; -1 means no pending
                // request, and only a non-negative id gets a status reply.
                activity.pendingRequestId = -1L;
                if (waiting != null && requestId >= 0L) waiting.accept(activity.notificationStatus(requestId).toString());
                // With permission granted and an active task, the background service is synced to
                // the current task state.
                if (granted && activity.taskStateValue.hasActiveTask()) {
                    BackgroundTaskService.syncTaskState(activity, activity.taskStateValue);
                }
            }
        }
    }

    /**
     * Kinds 5 to 9 listen on the LandApp, LandNative, LandNotify, LandHistory and LandPhone
     * channels. Only main-frame messages from the chat origin on the current WebView pass. As on the
     * legacy port, a message over 262144 chars is not dispatched: a request gets only the
     * {id, error:"消息过长"} reply, and LandApp takes at most 256 chars and never replies.
     */
    @Override
    public void onPostMessage(WebView view, WebMessageCompat message, Uri sourceOrigin, boolean isMainFrame, JavaScriptReplyProxy replyProxy) {
        MainActivity activity = (MainActivity) owner;
        // Messages from a subframe, from another WebView or from an origin outside chat are
        // dropped without a reply.
        if (!isMainFrame || view != activity.webView || !MainActivity.isChatUri(sourceOrigin)) return;
        try {
            String data = message.getData();
            if (data == null) return;
            if (kind == 5) {
                if (data.length() <= 256) activity.handleWebMessage(data);
                return;
            }
            // Kind 1 ActionConsumer wraps the reply proxy; it sends the oversize error and is also
            // handed on with normal requests.
            ActionConsumer reply = new ActionConsumer(1, replyProxy);
            if (data.length() > 262144) {
                Object id = null;
                // Between 262144 and 524288 chars the whole message is parsed as JSON to find its
                // id; a parse failure leaves id null, so no reply is sent.
                if (data.length() <= 524288) {
                    try { id = new JSONObject(data).opt("id"); } catch (Exception ignored) { }
                } else {
                    // Too long to parse: the id is looked for in the first and last 256 chars.
                    Pattern idPattern = Pattern.compile("\"id\"\\s*:\\s*(?:(-?\\d+)|\"([^\\\\\"]{1,80})\")");
                    Matcher m = idPattern.matcher(data.substring(0, 256));
                    // The tail is searched only when the head has no id. Group 1 is a numeric id;
                    // group 2 is a quoted id of 1 to 80 chars with no backslash or quote.
                    if (m.find() || (m = idPattern.matcher(data.substring(data.length() - 256))).find()) {
                        // A numeric id too large for a long throws NumberFormatException, which
                        // leaves id null.
                        try { id = m.group(1) != null ? (Object) Long.parseLong(m.group(1)) : m.group(2); } catch (NumberFormatException ignored) { }
                    }
                }
                // Any other id type, or no id, means the oversize message is dropped silently.
                if (id instanceof Number || id instanceof String) reply.accept(new JSONObject().put("id", id).put("error", "消息过长").toString());
                return;
            }
            // The requests take the legacy routes: MainActivityConsumer 1 LandNative, 0 LandNotify,
            // 3 LandHistory, 2 LandPhone.
            new MainActivityConsumer(activity, kind == 6 ? 1 : kind == 7 ? 0 : kind == 8 ? 3 : 2).accept(data, reply);
        } catch (Exception ignored) { }
    }

    public void reportDnsResolve(String host, String address, long durationMs) {
        DiagnosticLogger reporter = (DiagnosticLogger) owner;
        // elapsedRealtime is monotonic, so wall-clock changes do not move the rate-limit window.
        long realtime = SystemClock.elapsedRealtime();
        // Rate-limited through tryAcquire on lastDnsReportTime with a 10000 ms window.
        if (!DiagnosticLogger.tryAcquire(reporter.lastDnsReportTime, realtime, 10000L)) return;
        // When allowed, writes a warning log line and a net.dns_resolve event carrying host,
        // address and the duration in milliseconds.
        reporter.log("network", "dns " + host + " " + address, "warning");
        reporter.captureEvent("net.dns_resolve", null, "doh", host, address, null, durationMs, null, null, null, null);
    }
}
