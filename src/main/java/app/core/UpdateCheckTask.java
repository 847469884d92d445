/*
 * A Runnable with two modes chosen by type, where target, arg and manual mean different things in
 * each. Type 0 fetches latest.json from the configured base and directory on whatever thread runs
 * it. It validates the manifest, then posts either an update dialog task or a failure task through
 * UpdateManager.postToMain. Any other type ends a proxy wait: it cancels the pending callback on
 * WebViewProxy's main handler. Only the run that first flips the shared AtomicBoolean then logs
 * success and flushes the pending tasks.
 */
package app.core;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

import androidx.activity.DeferredAction;
import support.RequestChecks;

public final class UpdateCheckTask implements Runnable {

    public final int type;
    public final Object target;
    public final Object arg;
    public final boolean manual;

    public UpdateCheckTask(Object target, Object arg, boolean manual, int type) {
        this.type = type;
        this.target = target;
        this.arg = arg;
        this.manual = manual;
    }

    @Override
    public final void run() {
        switch (type) {

            case 0: {
                UpdateManager updater = (UpdateManager) target;
                SharedPreferences settings = (SharedPreferences) arg;
                boolean isManual = manual;
                long t0 = SystemClock.elapsedRealtime();
                // stage names the failing step in the diagnostic event. manifest_fetch covers
                // connecting, reading and JSON parsing; policy_validate covers the field checks.
                String stage = "manifest_fetch";
                try {
                    SharedPreferences prefs = ThemeUtils.getPreferences(updater.activity);
                    String dir = prefs.getString("directory", "/beta/android/");
                    // The update server as "https://host[:port]"; validateManifest keeps the APK on it.
                    String base = prefs.getString("update-base", "https://download.example");
                    HttpURLConnection conn = UpdateManager.openUpdateConnection(
                            base + dir + "latest.json");
                    JSONObject json;
                    try (InputStream in = conn.getInputStream();
                         ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                        byte[] buf = new byte[4096];
                        int n;
                        while ((n = in.read(buf)) != -1) {
                            // 清单超过 16384 字节视为失败。
                            if (out.size() + n > 16384) { throw new Exception(); }
                            out.write(buf, 0, n);
                        }
                        json = new JSONObject(out.toString(StandardCharsets.UTF_8.name()));
                    } finally {
                        // This runs after try-with-resources has closed both streams, whether or
                        // not reading succeeded.
                        conn.disconnect();
                    }
                    stage = "policy_validate";
                    // getLong, getString and getInt throw on missing or mistyped fields, so any
                    // absent required field ends up in the failure path.
                    long vc = json.getLong("versionCode");
                    long size = json.getLong("size");
                    String url = json.getString("url");
                    String sha256 = json.getString("sha256");
                    RequestChecks.validateManifest(base, dir, json.getString("packageName"),
                            updater.activity.getPackageName(), vc, size, sha256, url);
                    String vn = json.getString("versionName");
                    String changelog = json.optString("notes", "");
                    // Further limits: versionName at most 80 characters, notes at most 2000, and
                    // minSdk no higher than the device SDK.
                    if (vn.length() > 80
                            || changelog.length() > 2000
                            || json.getInt("minSdk") > Build.VERSION.SDK_INT) {
                        throw new Exception();
                    }
                    // versionCode is narrowed to int by a plain cast.
                    UpdateInfo info = new UpdateInfo((int) vc, vn, changelog, size, sha256, url);
                    updater.postToMain(new UpdateDialogTask(updater, settings, info, isManual));
                } catch (Exception e) {
                    DiagnosticLogger log = DiagnosticLogger.instance;
                    if (log != null) {
                        // Only elapsed time and the exception's simple class name are recorded,
                        // and nothing is logged when no logger instance exists. The failure task
                        // is posted either way.
                        log.captureEvent("updater.check", null, stage, "failed",
                                isManual ? "MANUAL" : "AUTO", null,
                                Math.max(0L, SystemClock.elapsedRealtime() - t0),
                                null, e.getClass().getSimpleName(), null, null);
                    }
                    updater.postToMain(new UpdateFailedTask(updater, isManual));
                }
                return;
            }

            default: {
                DeferredAction callback = (DeferredAction) target;
                AtomicBoolean token = (AtomicBoolean) arg;
                boolean reverse = manual;
                // The callback is removed from the main handler on every run, including runs that
                // lose the race below.
                WebViewProxy.mainHandler.removeCallbacks(callback);
                // compareAndSet lets exactly one run per token log and flush. Later runs with the
                // same token only cancel the callback. manual selects reverse_bypass over
                // legacy_proxy as the logged kind.
                if (token.compareAndSet(false, true)) {
                    String kind = reverse ? "reverse_bypass" : "legacy_proxy";
                    WebViewProxy.logProxyEvent(kind, "OK",
                            Math.max(0L, SystemClock.elapsedRealtime() - WebViewProxy.initStartTime));
                    WebViewProxy.flushPendingTasks();
                }
                return;
            }
        }
    }
}
