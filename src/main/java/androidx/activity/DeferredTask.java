/*
 * Runs one of several deferred jobs picked by the kind code, with the two object fields cast per
 * case to the types that case needs. Kind 0 hooks the back dispatcher into the activity's
 * creation, kinds 1 to 3 drive the update download, checksum check and install prompt, and kinds 5
 * and 6 form the two relay directions of a CONNECT tunnel. Other kinds toast a message, restore or
 * load the start page, load a page, dismiss a popup dialog, or apply the proxy override before
 * running an action. Some cases queue further tasks of this class: case 1 posts case 2 on success,
 * and case 5 submits case 6 to the proxy's executor.
 */
package androidx.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.Future;

import app.core.ActivityConsumer;
import app.core.UpdateManager;
import app.core.UpdateInfo;
import core.PopupChromeClient;
import app.core.DownloadExporter;
import app.core.DownloadProgress;
import app.core.LocalDnsProxy;
import app.core.NotificationHelper;
import app.core.PageWebViewClient;
import app.core.PendingRequest;
import app.core.ProgressRunnable;
import app.core.BundledShell;
import app.core.DiagnosticLogger;
import app.core.TextOrBufferData;
import app.core.UpdateTaskRunner;
import app.core.WebViewProxy;

import land.deepseek.app.MainActivity;

/**
 * Runnable that picks its task by the kind code. Fields first and second are cast per case, so
 * callers must pass the types each case expects or run() throws ClassCastException.
 */
public final class DeferredTask implements Runnable {

    /**
     * The kind selects the case in run(); any value outside 0 to 9, negatives included, falls to
     * the default case.
     */
    public final int kind;
    public final Object first;
    public final Object second;

    /**
     * Argument order is first, second, then kind, unlike the field order, so new
     * DeferredTask(upstream, client, 6) relays with upstream as first.
     */
    public DeferredTask(Object first, Object second, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        switch (kind) {

            // Called from ComponentActivity.Lazy.get() on API 33+; the observer links the
            // dispatcher to the window once onCreate has run, or at once if it already has.
            case 0: {
                ComponentActivity owner = (ComponentActivity) first;
                OnBackPressedDispatcher target = (OnBackPressedDispatcher) second;
                owner.lifecycle.addObserver(new BackInvokedObserver(target, owner));
                return;
            }

            // Downloads the update into a temp file while hashing it, then requires the exact
            // size, a matching SHA-256 and a passing signature check before renaming it to
            // update.apk.
            case 1: {
                UpdateManager updater = (UpdateManager) first;
                UpdateInfo update = (UpdateInfo) second;
                long startedAt = SystemClock.elapsedRealtime();
                File tempFile = null;
                // Names the phase reached, so a failure is logged as the download, checksum or
                // signature stage.
                String stage = "download";
                try {
                    File updatesDir = new File(updater.activity.getCacheDir(), "updates");
                    // The mkdirs result counts only when the directory is still missing, so an
                    // existing directory never aborts the download.
                    if (!updatesDir.isDirectory() && !updatesDir.mkdirs()) {
                        throw new Exception();
                    }
                    tempFile = new File(updatesDir, "download.tmp");
                    HttpURLConnection connection = UpdateManager.openUpdateConnection(update.url);
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    long received = 0;
                    try {
                        InputStream input = connection.getInputStream();
                        try {
                            FileOutputStream output = new FileOutputStream(tempFile);
                            try {
                                byte[] buffer = new byte[32768];
                                int lastPercent = -1;
                                long lastReportAt = 0;
                                while (true) {
                                    int read = input.read(buffer);
                                    if (read == -1) {
                                        break;
                                    }
                                    // Cancellation is checked after each chunk, so an abort shows
                                    // up within one 32 KB read.
                                    if (updater.cancelFlag.get() || updater.cancelled) {
                                        throw new Exception();
                                    }
                                    received += read;
                                    // The byte count is capped at update.size. A
                                    // longer body aborts the download instead of being
                                    // hashed.
                                    if (received > update.size) {
                                        throw new Exception();
                                    }
                                    // Hashing and writing happen only after the size cap passes,
                                    // so the file and digest never hold more than update.size
                                    // bytes.
                                    digest.update(buffer, 0, read);
                                    output.write(buffer, 0, read);
                                    long expected = update.size;
                                    int percent;
                                    // A non-positive size would divide by zero, so
                                    // percent stays 0. For example, 3,000,000 of
                                    // 12,000,000 bytes gives 25.
                                    if (expected > 0) {
                                        percent = (int) Math.min(100, received * 100 / expected);
                                    } else {
                                        percent = 0;
                                    }
                                    long now = SystemClock.elapsedRealtime();
                                    // report progress on a 2% step, after 250 ms, or on completion
                                    if (percent != lastPercent && (percent >= lastPercent + 2 || now - lastReportAt >= 250 || percent == 100)) {
                                        DownloadProgress progress = new DownloadProgress(update.versionName, percent, received, update.size);
                                        updater.postToMain(new ProgressRunnable(updater, progress, 1));
                                        lastReportAt = now;
                                        lastPercent = percent;
                                    }
                                }
                            } catch (Throwable error) {
                                // Each close failure is added as suppressed, so the original
                                // download error is the one rethrown.
                                try {
                                    output.close();
                                } catch (Throwable closeError) {
                                    error.addSuppressed(closeError);
                                }
                                throw error;
                            }
                            output.close();
                        } catch (Throwable error) {
                            if (input != null) {
                                try {
                                    input.close();
                                } catch (Throwable closeError) {
                                    error.addSuppressed(closeError);
                                }
                            }
                            throw error;
                        }
                        input.close();
                    } catch (Throwable error) {
                        // The connection is disconnected on the error path as well, after the
                        // streams have closed.
                        connection.disconnect();
                        throw error;
                    }
                    connection.disconnect();
                    stage = "checksum";
                    // A short body fails here. Together with the cap inside the loop, this
                    // means the length must match size exactly.
                    if (received == update.size) {
                        byte[] hash = digest.digest();
                        StringBuilder hex = new StringBuilder();
                        int length = hash.length;
                        int index = 0;
                        while (index < length) {
                            // Masking with 255 turns a negative byte such as -1 into ff, so every
                            // byte gives exactly two hex digits.
                            hex.append(String.format("%02x", hash[index] & 255));
                            ++index;
                        }
                        // The hash is compared ignoring case, and a cancel that arrived during
                        // hashing still stops before the signature check.
                        if (hex.toString().equalsIgnoreCase(update.sha256) && !updater.cancelFlag.get() && !updater.cancelled) {
                            stage = "signature";
                            // Any exception thrown here takes the failure path with stage
                            // signature, and the temp file is deleted.
                            updater.verifyApkSignature(tempFile, update.versionCode);
                            File apkFile = new File(updatesDir, "update.apk");
                            // An older update.apk is removed first, so the rename has no file in
                            // its way.
                            if (apkFile.exists() && !apkFile.delete()) {
                                throw new Exception();
                            }
                            if (!tempFile.renameTo(apkFile)) {
                                throw new Exception();
                            }
                            // Success hands the finished file to case 2 through postToMain.
                            updater.postToMain(new DeferredTask(updater, apkFile, 2));
                            return;
                        }
                    }
                    // Reached on a size mismatch, a hash mismatch or a cancel found after the
                    // download, all treated as failure.
                    throw new Exception();
                } catch (Exception error) {
                    if (tempFile != null) {
                        tempFile.delete();
                    }
                    // A cancelled download is not reported, but the UpdateTaskRunner below is
                    // posted for every failure.
                    if (!updater.cancelFlag.get() && !updater.cancelled) {
                        DiagnosticLogger reporter = DiagnosticLogger.instance;
                        if (reporter != null) {
                            long elapsed = Math.max(0, SystemClock.elapsedRealtime() - startedAt);
                            // The stage name also serves as the upper-case code, for example
                            // CHECKSUM, with the elapsed time since this case started.
                            reporter.captureEvent("updater.check", null, stage, "failed", stage.toUpperCase(Locale.ROOT), null, elapsed, null, error.getClass().getSimpleName(), null, null);
                        }
                    }
                    updater.postToMain(new UpdateTaskRunner(updater, 0));
                    return;
                }
            }

            case 2: {
                UpdateManager updater = (UpdateManager) first;
                File apkFile = (File) second;
                // Clears the running check, closes any install dialog and notifies the listener
                // with null before the file is stored.
                updater.checkInProgress = false;
                Dialog dialog = updater.installDialog;
                if (dialog != null) {
                    dialog.dismiss();
                    updater.installDialog = null;
                }
                ActivityConsumer listener = updater.listener;
                if (listener != null) {
                    listener.accept(null);
                }
                updater.apkFile = apkFile;
                // When installing is allowed right now the APK is installed directly; otherwise a
                // notification with the install request is shown.
                if (updater.installAllowed.getAsBoolean()) {
                    updater.installDownloadedApk();
                    return;
                }
                String title = "新版本已就绪";
                String versionName = updater.versionName;
                // The generic title is kept when versionName is null or empty.
                if (versionName != null && !versionName.isEmpty()) {
                    StringBuilder builder = new StringBuilder();
                    builder.append(versionName);
                    builder.append(" 更新已就绪");
                    title = builder.toString();
                }
                NotificationHelper.showNotification(updater.activity, "update", "update:ready", title, "点击安装更新", new PendingRequest(0, "update-install", ""), null, null, null, false);
                return;
            }

            case 3: {
                UpdateManager updater = (UpdateManager) first;
                Runnable action = (Runnable) second;
                // The action is skipped once the updater is cancelled or the activity is
                // finishing.
                if (!updater.cancelled && !updater.activity.isFinishing()) {
                    action.run();
                }
                return;
            }

            case 4: {
                DownloadExporter exporter = (DownloadExporter) first;
                String message = (String) second;
                Toast.makeText(exporter.activity, message, Toast.LENGTH_LONG).show();
                return;
            }

            // Serves one client of the local proxy: only CONNECT to port 443 or 80 is tunnelled,
            // and every other request gets a status reply.
            case 5: {
                LocalDnsProxy proxy = (LocalDnsProxy) first;
                Socket client = (Socket) second;
                Socket upstream = null;
                try {
                    client.setTcpNoDelay(true);
                    // The 5 s timeout bounds the wait for the request line; it is cleared after
                    // the tunnel opens so an idle tunnel stays up.
                    client.setSoTimeout(5000);
                    String requestLine = LocalDnsProxy.readRequestLine(client.getInputStream());
                    if (requestLine == null) {
                        LocalDnsProxy.sendStatus(client, "400 Bad Request");
                        return;
                    }
                    String[] parts = requestLine.trim().split("\\s+");
                    if (parts.length >= 2 && "CONNECT".equalsIgnoreCase(parts[0])) {
                        TextOrBufferData endpoint = LocalDnsProxy.parseEndpoint(parts[1]);
                        if (endpoint != null) {
                            // The parsed endpoint carries the port in type and the text passed to
                            // connect.
                            int port = endpoint.type;
                            if (port == 443 || port == 80) {
                                upstream = proxy.connect(port, endpoint.text);
                                if (upstream == null) {
                                    LocalDnsProxy.sendStatus(client, "502 Bad Gateway");
                                    return;
                                }
                                client.setSoTimeout(0);
                                upstream.setTcpNoDelay(true);
                                OutputStream clientOut = client.getOutputStream();
                                clientOut.write("HTTP/1.1 200 Connection Established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                                clientOut.flush();
                                // relay upstream -> client on the executor, client -> upstream here
                                Future relay = proxy.executor.submit(new DeferredTask(upstream, client, 6));
                                LocalDnsProxy.pipe(client, upstream);
                                // Waits for the other relay direction too, so the sockets are
                                // closed only after both directions have ended.
                                relay.get();
                                return;
                            }
                        }
                        LocalDnsProxy.sendStatus(client, "403 Forbidden");
                        return;
                    }
                    LocalDnsProxy.sendStatus(client, "405 Method Not Allowed");
                    return;
                } catch (Exception ignored) {
                    // a failed tunnel only needs its sockets closed
                } finally {
                    // Both sockets are closed on every path, including the status replies and
                    // swallowed exceptions.
                    LocalDnsProxy.closeQuietly(upstream);
                    LocalDnsProxy.closeQuietly(client);
                }
                return;
            }

            case 6: {
                // Relays in the direction opposite to the one case 5 runs on its own thread.
                LocalDnsProxy.pipe((Socket) first, (Socket) second);
                return;
            }

            case 7: {
                MainActivity activity = (MainActivity) first;
                Bundle savedState = (Bundle) second;
                // Acts only while the activity is live and the WebView has no URL, no original URL
                // and no state restored from savedState.
                if (!activity.isDestroyed() && !activity.isFinishing()) {
                    WebView webView = activity.webView;
                    if (webView != null && webView.getUrl() == null && webView.getOriginalUrl() == null && (savedState == null || webView.restoreState(savedState) == null)) {
                        String startUrl = activity.buildStartUrl();
                        BundledShell store = activity.bundledShell;
                        String url;
                        // The reset page is used when a shell store exists and its reset-version
                        // preference is not 23; a missing preference reads as empty, so it also
                        // leads there.
                        if (store != null && !String.valueOf(23).equals(store.prefs.getString("reset-version", ""))) {
                            StringBuilder builder = new StringBuilder();
                            builder.append("https://web.nimbus.example");
                            String basePath = store.basePath;
                            String encodedStart = Uri.encode(startUrl);
                            // A base path of null or / becomes empty, so the reset path is
                            // appended right after the host with no double slash.
                            if (basePath == null || basePath.equals("/")) {
                                basePath = "";
                            }
                            builder.append(basePath);
                            builder.append("/land-shell-reset");
                            builder.append("?next=");
                            builder.append(encodedStart);
                            url = builder.toString();
                        } else {
                            url = startUrl;
                        }
                        // True exactly when the reset URL was chosen, since only that branch
                        // builds a URL different from startUrl.
                        activity.launchResetScheduled = !url.equals(startUrl);
                        // The path of the URL actually loaded becomes nativeStartPath, with / when
                        // it has none.
                        String path = Uri.parse(url).getPath();
                        if (path == null) {
                            path = "/";
                        }
                        activity.nativeStartPath = path;
                        // lastUrl is set only for a URL that isBetaUri accepts.
                        if (MainActivity.isBetaUri(Uri.parse(url))) {
                            activity.lastUrl = url;
                        }
                        webView.loadUrl(url);
                        DiagnosticLogger reporter = DiagnosticLogger.instance;
                        if (reporter != null) {
                            long elapsed = Math.max(0, SystemClock.elapsedRealtime() - activity.startTimeMillis);
                            String launchMode = "normal";
                            // The launch event records reset or normal mode, the time since
                            // startTimeMillis and the start path.
                            if (activity.launchResetScheduled) {
                                launchMode = "reset";
                            }
                            reporter.logInfo("lifecycle", "start_page reset=" + activity.launchResetScheduled);
                            reporter.captureEvent("app.launch", null, launchMode, "started", null, null, elapsed, null, null, activity.nativeStartPath, null);
                        }
                        return;
                    }
                }
                return;
            }

            case 8: {
                PageWebViewClient client = (PageWebViewClient) first;
                String url = (String) second;
                // The client's target must be a MainActivity, or the cast throws.
                MainActivity activity = (MainActivity) client.target;
                activity.loadPage(url);
                return;
            }

            case 9: {
                PopupChromeClient popupClient = (PopupChromeClient) first;
                Dialog dialog = (Dialog) second;
                Activity activity = popupClient.activity;
                // The dialog is dismissed only while the popup's activity is neither finishing nor
                // destroyed.
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    MainActivity.dismissDialog(dialog);
                }
                return;
            }

            default: {
                // Serves every kind without its own case: first must be a Context and second a
                // Runnable.
                Context context = (Context) first;
                Runnable action = (Runnable) second;
                // The override follows whether a system proxy is set, and the action runs only
                // after it has been applied.
                WebViewProxy.applyProxyOverride(WebViewProxy.isSystemProxySet(context, null));
                action.run();
                return;
            }

        }
    }

}
