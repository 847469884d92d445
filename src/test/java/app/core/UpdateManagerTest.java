/*
 * Exercises UpdateManager through a launched MainActivity against the stub server's update host.
 * launch() and settle() wait for the updater's executor and then drain the main looper, so each
 * check, download or verification is followed by settle() before anything is asserted. Setup signs
 * the installed package with "0a0b" and registers the same signature for the downloaded archive's
 * path, allows installs and notifications, and clears FileProvider's path cache. Tests steer the
 * updater through the "directory" and "update-base" settings and the "app-updates" preferences
 * "checked" and "dismissed". Results are read from the latest AlertDialog, toasts, notifications
 * and started activities. hold() queues a waiting task so a download stays in flight while a test
 * acts on it.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;

import androidx.core.content.FileProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import land.deepseek.app.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import stubs.PageStandIn;
import stubs.StartApp;

/** The updater through MainActivity against the stub server's update host. */
@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {
    /**
     * Title of the offer dialog; its build number 24 matches the archive's versionCode and the
     * "dismissed" value.
     */
    static final String OFFER = "发现新版本 1.0.11-beta.24";
    /**
     * The toast shown when a download fails or the digest or signature check refuses it.
     */
    static final String FAILED = "更新下载或校验失败，请重新检查更新";
    Application app;
    ShadowPackageManager pm;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    UpdateManager updater;
    /**
     * Cache folder in which download.tmp and update.apk live; the refusal and cancel checks look
     * here.
     */
    File updates;

    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        StartApp.configure(app);
        pm = shadowOf(app.getPackageManager());
        // The installed app's signature; archive("0a0b") makes a download match it, and
        // archive("0c0d") later makes one differ.
        pm.getInternalMutablePackageInfo(app.getPackageName()).signatures = signatures("0a0b");
        archive("0a0b");
        pm.setCanRequestPackageInstalls(true);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        updates = new File(app.getCacheDir(), "updates");
        // Each test gets a new cache folder; FileProvider keeps the paths it read first.
        Field paths = FileProvider.class.getDeclaredField("sCache");
        // sCache is a static map inside FileProvider, reachable only by reflection.
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
    }

    @Test
    public void automaticCheckOnResumeIsThrottledAndLaterSkipsTheVersionUntilAManualCheck() throws Exception {
        launch();
        AlertDialog offer = dialog();
        assertEquals(OFFER, title(offer));
        // Declining stores the offered versionCode 24 under "dismissed".
        click(offer, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(24, prefs().getInt("dismissed", 0));
        long first = updater.lastCheckTime;
        // With "checked" gone only the in-memory one-minute limit applies, so a resume right after
        // launch leaves lastCheckTime unchanged.
        prefs().edit().remove("checked").commit();
        resume();
        assertEquals("a minute between automatic runs", first, updater.lastCheckTime);
        // Moving lastCheckTime 61 s back clears the minute limit, but a success one hour ago still
        // blocks within the six-hour window.
        updater.lastCheckTime = first - 61_000;
        prefs().edit().putLong("checked", System.currentTimeMillis() - 3_600_000).commit();
        resume();
        assertEquals("six hours after a successful check", first - 61_000, updater.lastCheckTime);
        // Seven hours ago is past the window, so the network callback triggers a check;
        // lastCheckTime advances, yet version 24 is dismissed and no new dialog appears.
        prefs().edit().putLong("checked", System.currentTimeMillis() - 7 * 3_600_000).commit();
        updater.networkCallback.onAvailable(null); // the network returns
        shadowOf(Looper.getMainLooper()).idle();
        settle();
        assertTrue(updater.lastCheckTime > first - 61_000);
        assertSame("the dismissed version is not offered again", offer, dialog());
        // A manual check ignores "dismissed": it shows the checking toast and then a fresh offer
        // dialog.
        manualCheck();
        assertEquals("正在检查更新…", ShadowToast.getTextOfLatestToast());
        settle();
        assertNotSame(offer, dialog());
        assertEquals(OFFER, title(dialog()));
    }

    @Test
    public void manualCheckSaysUpToDateOrFailedAndAnAutomaticFailureIsSilent() throws Exception {
        launch();
        // This directory's manifest leads to the up-to-date toast naming the installed
        // 1.0.10-beta.23.
        setting("directory", "/beta/same/");
        manualCheck();
        assertEquals("当前已是最新版本（1.0.10-beta.23）", ShadowToast.getTextOfLatestToast());
        setting("directory", "/beta/missing/");
        manualCheck();
        assertEquals("暂时无法获取更新信息，请稍后重试", ShadowToast.getTextOfLatestToast());
        // The manifest names its APK on 127.0.0.1, not on this update host: refused.
        setting("directory", "/beta/android/");
        setting("update-base", "https://localhost:" + StartApp.server().port());
        AlertDialog before = dialog();
        int toasts = ShadowToast.shownToastCount();
        // Clearing the preferences and lastCheckTime lets the resume below run an automatic check;
        // that it ran, ended, stored no "checked" time and showed no toast or dialog proves an
        // automatic failure stays silent.
        prefs().edit().clear().commit();
        updater.lastCheckTime = 0;
        resume();
        assertTrue(updater.lastCheckTime > 0);
        assertFalse(updater.checkInProgress);
        assertEquals(0, prefs().getLong("checked", 0));
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertSame(before, dialog());
    }

    @Test
    public void downloadInTheForegroundShowsProgressAndOpensTheInstaller() throws Exception {
        launch();
        // The gate keeps the download from finishing while the progress dialog and ongoing
        // notification are checked.
        CountDownLatch gate = hold();
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        AlertDialog progress = dialog();
        assertEquals("正在下载更新 1.0.11-beta.24", title(progress));
        assertTrue(ongoing().extras.getCharSequence(Notification.EXTRA_TITLE).toString().contains("1.0.11-beta.24"));
        gate.countDown();
        settle();
        // Once released the progress message reaches "(100%)", the dialog closes and the installer
        // starts.
        assertTrue(shadowOf(progress).getMessage().toString().endsWith("(100%)"));
        assertFalse(progress.isShowing());
        assertInstaller(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void downloadInTheBackgroundNotifiesAndTheTapInstalls() throws Exception {
        launch();
        CountDownLatch gate = hold();
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        // Paused before the gate opens, so completion is announced only by the "ready"
        // notification and no activity starts.
        controller.pause();
        gate.countDown();
        settle();
        assertNull(shadowOf(app).getNextStartedActivity());
        Notification ready = notification("1.0.11-beta.24 更新已就绪");
        // Delivering the notification's saved intent to the activity is what opens the installer.
        controller.newIntent(shadowOf(ready.contentIntent).getSavedIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertInstaller(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void withoutInstallPermissionTheSettingsScreenOpensAndTheInstallFollowsOnReturn() throws Exception {
        // Without install permission the downloaded update first asks, then sends the user to the
        // per-app unknown-sources screen.
        pm.setCanRequestPackageInstalls(false);
        launch();
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        settle();
        assertEquals("允许安装应用更新", title(dialog()));
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        pm.setCanRequestPackageInstalls(true);
        // Granting the permission and resuming continues the pending install without another
        // click.
        resume();
        assertInstaller(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aWrongDigestOrSignatureDeletesTheFileAndSaysSo() throws Exception {
        launch();
        // First refusal: the manifest's digest does not match the APK.
        setting("directory", "/beta/"); // a manifest whose sha256 is not the APK's
        manualCheck();
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        settle();
        assertRefused();
        setting("directory", "/beta/android/");
        // Second refusal: the digest matches, but the archive's signature 0c0d differs from the
        // installed 0a0b.
        archive("0c0d");
        manualCheck();
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        settle();
        assertRefused();
    }

    @Test
    public void cancelFromTheDialogOrTheNotificationStopsTheDownload() throws Exception {
        launch();
        CountDownLatch gate = hold();
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        // The progress dialog's negative button cancels while the gate still holds the download.
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        gate.countDown();
        settle();
        assertCancelled();
        manualCheck();
        gate = hold();
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        Notification.Action cancel = ongoing().actions[0];
        assertEquals("取消下载", cancel.title.toString());
        // The notification's first action cancels the second download; services() delivers its
        // intent before the gate opens.
        cancel.actionIntent.send();
        services();
        gate.countDown();
        settle();
        assertCancelled();
    }

    void launch() throws Exception {
        controller = StartApp.launch(null);
        activity = controller.get();
        updater = activity.updateManager;
        // Waits for the automatic check made at launch, whose offer dialog most tests start from.
        settle();
    }

    /** Waits for the updater's thread, then runs what it posted to the main thread. */
    void settle() throws Exception {
        // The empty task's future completes once the executor reaches it; the 20 s bound makes a
        // stuck download fail the test instead of hanging it.
        updater.executor.submit(() -> { }).get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Holds the updater's thread until the returned gate opens. */
    CountDownLatch hold() {
        CountDownLatch gate = new CountDownLatch(1);
        // The queued task occupies the executor until the gate counts down; an interrupt just ends
        // it.
        updater.executor.execute(() -> {
            try {
                gate.await();
            } catch (InterruptedException ignored) {
            }
        });
        return gate;
    }

    void manualCheck() throws Exception {
        // A manual check is the page's "check-update" message passed to handleWebMessage.
        activity.handleWebMessage("{\"type\":\"check-update\"}");
        settle();
    }

    void resume() throws Exception {
        // Pausing first makes the resume a real onResume, which runs the automatic-check path.
        controller.pause().resume();
        settle();
    }

    void setting(String key, String value) {
        // Writes to ThemeUtils' preferences, not to "app-updates".
        ThemeUtils.getPreferences(app).edit().putString(key, value).commit();
    }

    void archive(String signature) {
        PackageInfo info = new PackageInfo();
        info.packageName = app.getPackageName();
        info.versionCode = 24;
        info.signatures = signatures(signature);
        // The info is keyed to download.tmp, the same name the refusal and cancel checks expect to
        // be gone.
        pm.setPackageArchiveInfo(new File(new File(app.getCacheDir(), "updates"), "download.tmp").getPath(), info);
    }

    static Signature[] signatures(String hex) {
        return new Signature[] {new Signature(hex)};
    }

    SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE.
        return app.getSharedPreferences("app-updates", 0);
    }

    static AlertDialog dialog() {
        // When nothing new is shown this returns the same object, which the assertSame checks
        // depend on.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    static String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }

    static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idling runs the work the click handler posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the page stand-in hand started services their intents (and run the main looper). */
    void services() {
        PageStandIn page = new PageStandIn(activity.webView, System.out);
        page.idle();
        page.idle();
    }

    Notification ongoing() {
        // The download notification appears only after services() lets the started service run.
        services();
        return notification("正在下载更新 1.0.11-beta.24");
    }

    Notification notification(String title) {
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            // String.valueOf turns a missing title into "null", so such notifications never match
            // instead of throwing.
            if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) return n;
        }
        throw new AssertionError("no notification " + title);
    }

    void assertInstaller(Intent intent) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("content://land.deepseek.app.beta.updates/updates/update.apk", intent.getDataString());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        // Without the read grant the installer could not open the content URI.
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    void assertRefused() {
        assertEquals(FAILED, ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        assertFalse(new File(updates, "download.tmp").exists());
        assertFalse(new File(updates, "update.apk").exists());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    void assertCancelled() {
        assertFalse(updater.checkInProgress);
        assertFalse(dialog().isShowing());
        // A cancel must not be reported as a failed download.
        assertFalse(FAILED.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(new File(updates, "download.tmp").exists());
        assertFalse(new File(updates, "update.apk").exists());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
