/*
 * Runs update checks and installs from the main activity. checkForUpdate throttles calls and hands
 * the work to a single-thread executor, with checkInProgress guarding against a second start. Work
 * posted through postToMain runs on the main-thread handler. A file held in apkFile is passed to
 * the system installer by installDownloadedApk, which first asks the user to allow installs from
 * this app when needed. verifyApkSignature rejects an archive that is not a newer, same-signed
 * build of this app. Once cancelled is set, both entry points do nothing.
 */
package app.core;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import land.deepseek.app.MainActivity;
import land.deepseek.app.beta.R;

public final class UpdateManager {
    public final MainActivity activity;
    public final BooleanSupplier installAllowed;
    public final ActivityConsumer listener;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final AtomicBoolean cancelFlag = new AtomicBoolean();
    public volatile boolean cancelled;
    public long lastCheckTime;
    public boolean checkInProgress;
    public boolean awaitingInstallPermission;
    public NetworkWatcher networkCallback;
    public File apkFile;
    public String versionName;
    public AlertDialog installDialog;

    public UpdateManager(MainActivity activity, ActivityFlagSupplier installAllowedSupplier, ActivityConsumer listener) {
        this.activity = activity;
        this.installAllowed = installAllowedSupplier;
        this.listener = listener;
    }

    /**
     * Opens a GET to url through the proxy WebViewProxy picks for it, with redirects off, 10 s
     * connect and 15 s read timeouts and no caching. Any status other than 200, including a 3xx
     * redirect, disconnects and throws.
     */
    public static HttpURLConnection openUpdateConnection(String url) throws Exception {
        Proxy proxy = WebViewProxy.proxyFor(url);
        HttpURLConnection connection = (HttpURLConnection) (proxy == Proxy.NO_PROXY ? new URL(url).openConnection() : new URL(url).openConnection(proxy));
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(15000);
        connection.setUseCaches(false);
        connection.setRequestProperty("Cache-Control", "no-cache");
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new Exception("Update unavailable");
            }
            return connection;
        } catch (Exception e) {
            connection.disconnect();
            throw e;
        }
    }

    public final void checkForUpdate(boolean userInitiated) {
        if (!this.cancelled) {
            // A second request while one is running is refused, and only a user-initiated one gets
            // a toast saying so.
            if (this.checkInProgress) {
                if (userInitiated) {
                    showToast("正在检查或下载更新，请稍候");
                }
            } else {
                SharedPreferences prefs = this.activity.getSharedPreferences("app-updates", Context.MODE_PRIVATE);
                long now = System.currentTimeMillis();
                long last = prefs.getLong("checked", 0L);
                long recent = this.lastCheckTime;
                // Automatic checks are throttled to once a minute per session and every six hours overall.
                if (userInitiated || (recent <= 0L || now - recent >= 60000L) && (last <= 0L || now - last >= 21600000L)) {
                    // Only automatic checks update the session timestamp, so a manual check does
                    // not push back the next automatic one.
                    if (!userInitiated) {
                        this.lastCheckTime = now;
                    }
                    this.checkInProgress = true;
                    if (userInitiated) {
                        showToast("正在检查更新…");
                    }
                    this.executor.execute(new UpdateCheckTask(this, prefs, userInitiated, 0));
                }
            }
        }
    }

    public final void installDownloadedApk() {
        if (!this.cancelled && this.apkFile != null && this.apkFile.isFile()) {
            // Without install permission a dialog offers the settings screen, and apkFile is kept
            // so a later call can install it.
            if (!this.activity.getPackageManager().canRequestPackageInstalls()) {
                this.installDialog = new AlertDialog.Builder(this.activity, ThemeUtils.isDark(this.activity) ? R.style.NativeDarkDialog : R.style.NativeLightDialog).setTitle("允许安装应用更新").setMessage("请在系统设置中允许此应用安装更新，返回后继续安装。").setNegativeButton("取消", new UpdateDialogClickListener(this, 2)).setPositiveButton("前往设置", new UpdateDialogClickListener(this, 3)).show();
                return;
            }
            try {
                Uri uri = FileProvider.getUriForFile(this.activity, this.activity.getPackageName() + ".updates", this.apkFile);
                // The read grant gives the installer access to the FileProvider Uri; without it the
                // installer cannot open the file.
                this.activity.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
                // The reference is dropped only after the installer has launched, so a failed
                // launch can be tried again.
                this.apkFile = null;
            } catch (Exception e) {
                DiagnosticLogger reporter = DiagnosticLogger.instance;
                if (reporter != null) {
                    reporter.log("updater", "install_launch failed " + e.getClass().getSimpleName(), "error");
                    reporter.captureEvent("updater.check", null, "install_launch", "failed", "INSTALL_LAUNCH", null, null, null, e.getClass().getSimpleName(), null, null);
                }
                showToast("无法打开系统安装器，请稍后重试");
            }
        }
    }

    public final void showToast(String message) {
        Toast.makeText(this.activity, message, Toast.LENGTH_LONG).show();
    }

    public final void postToMain(Runnable task) {
        this.mainHandler.post(new androidx.activity.DeferredTask(this, task, 3));
    }

    /**
     * Throws unless the archive has this app's package name, exactly the expected version code, a
     * version newer than the installed one, and the same non-empty signature set as the installed
     * app. Flag 64 asks PackageManager for signatures.
     */
    public final void verifyApkSignature(File apkFile, int expectedVersionCode) throws Exception {
        Context context = this.activity;
        PackageManager packageManager = context.getPackageManager();
        PackageInfo updatePackageInfo = packageManager.getPackageArchiveInfo(apkFile.getPath(), 64);
        PackageInfo installedPackageInfo = packageManager.getPackageInfo(context.getPackageName(), 64);
        // For example, expected 24 with installed 23 passes the version test, while expected 23
        // fails it even when the archive reports 23.
        if (updatePackageInfo == null || !context.getPackageName().equals(updatePackageInfo.packageName) || updatePackageInfo.versionCode != expectedVersionCode || expectedVersionCode <= installedPackageInfo.versionCode || updatePackageInfo.signatures == null || installedPackageInfo.signatures == null || updatePackageInfo.signatures.length == 0 || !Arrays.equals(updatePackageInfo.signatures, installedPackageInfo.signatures)) {
            throw new Exception();
        }
    }
}
