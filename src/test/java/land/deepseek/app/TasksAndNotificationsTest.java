/*
 * Tests the notify channel through MainActivity.handleNotifyMessage. Task-sync messages run
 * BackgroundTaskService in the foreground, with a single ongoing notification (id 1001) summing up
 * the tasks. Notify messages post alerts with actions and shortcuts, and firing an alert's
 * PendingIntent either sends a __landNativeAction script to the live page or reopens the activity
 * with a pending action. Robolectric only records service starts, so runServices builds the
 * service and delivers each start command after every message or fired intent. Replies collect in
 * one ordered list, which reply(i) reads by index, and later tests also cover read-aloud audio, a
 * placeholder timeout and the permission flow.
 */
package land.deepseek.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;

import app.core.NotificationHelper;
import app.core.TaskState;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import stubs.PageStandIn;
import stubs.StartApp;

/** Task-sync, the foreground service, alerts, their actions, read-aloud and the permission flow. */
@RunWith(RobolectricTestRunner.class)
public class TasksAndNotificationsTest {
    /**
     * The prefix of every extra key the app's intents use.
     */
    static final String X = "land.deepseek.extra.";
    static final String POST = "android.permission.POST_NOTIFICATIONS";
    final Application app = RuntimeEnvironment.getApplication();
    final NotificationManager nm = app.getSystemService(NotificationManager.class);
    /**
     * Each reply handed to the send callback, in arrival order; the status test reads them by
     * index.
     */
    final List<Object> replies = new ArrayList<>();
    ActivityController<MainActivity> controller;
    MainActivity activity;
    /**
     * Built on the first started service intent and reused, so later start commands reach the same
     * instance.
     */
    ServiceController<BackgroundTaskService> service;
    List<String> scripts;

    @Before
    public void start() throws Exception {
        StartApp.configure(app);
        controller = StartApp.launch(null);
        activity = controller.get();
        new PageStandIn(activity.webView, System.out).open();
        // Marking the page ready directly makes notification actions reach it as scripts rather
        // than as pending intents.
        activity.handleWebMessage("{\"type\":\"page-ready\"}");
        scripts = PageStandIn.recorder(activity.webView).scripts;
    }

    /** A page message through the activity's entry; then Android's part: started services run. */
    void send(String type, String rest) {
        // The rest argument must be empty or begin with a comma, since it is pasted straight after
        // the type field.
        activity.handleNotifyMessage("{\"type\":\"" + type + "\"" + rest + "}", replies::add);
        runServices();
    }

    void runServices() {
        // The first idle runs work the handler posted, which may queue service starts. The loop
        // then delivers every queued start, and the last idle runs what those start commands
        // posted.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) service = Robolectric.buildService(BackgroundTaskService.class, intent).create();
            service.withIntent(intent).startCommand(0, 1);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    void fire(PendingIntent pi, Intent fillIn) throws Exception {
        // The fill-in intent is merged into the PendingIntent's own, which is how RemoteInput
        // results travel.
        pi.send(app, 0, fillIn);
        runServices();
    }

    PendingIntent control(String action) {
        return NotificationHelper.buildTaskControlIntent(app, action, "s-1", null, 200);
    }

    /**
     * Returns null when nothing was posted, for example before the notification permission is
     * granted.
     */
    Notification notify(String tag, String rest) {
        send("notify", ",\"tag\":\"" + tag + "\",\"title\":\"Nimbus\",\"body\":\"好了\",\"route\":{\"kind\":\"session\",\"id\":\"s-1\"}"
                + ",\"avatar\":{\"kind\":\"preset\",\"preset\":\"whale\",\"color\":\"#112233\"}" + rest);
        return shadowOf(nm).getNotification(tag, 2000);
    }

    static String text(Notification n, String key) {
        // String.valueOf turns a missing extra into "null" instead of throwing.
        return String.valueOf(n.extras.getCharSequence(key));
    }

    static String actions(Notification n) {
        List<String> titles = new ArrayList<>();
        // A notification without actions has a null array and gives "[]".
        if (n.actions != null) for (Notification.Action a : n.actions) titles.add(a.title.toString());
        return titles.toString();
    }

    static List<String> shortcuts(ShortcutManager sm) {
        List<String> ids = new ArrayList<>();
        for (ShortcutInfo s : sm.getDynamicShortcuts()) ids.add(s.getId());
        return ids;
    }

    Notification ongoing() {
        return shadowOf(nm).getNotification(1001);
    }

    String lastScript() {
        return scripts.get(scripts.size() - 1);
    }

    void assertPageGot(String action) {
        assertTrue(lastScript(), lastScript().contains("window.__landNativeAction(" + action + ")"));
    }

    JSONObject reply(int i) throws Exception {
        return new JSONObject((String) replies.get(i));
    }

    @Test
    public void taskSyncRunsOneForegroundNotificationAndStopsWhenEmpty() throws Exception {
        send("task-sync", ",\"tasks\":{\"chat\":{\"count\":2,\"sessionId\":\"s-1\",\"title\":\"Hello\"},"
                + "\"importTask\":{\"title\":\"导入历史\",\"progress\":3,\"max\":10},\"tts\":{\"title\":\"第一段\",\"playing\":true}}");
        BackgroundTaskService svc = BackgroundTaskService.activeService;
        assertEquals(1001, shadowOf(svc).getLastForegroundNotificationId());
        Notification n = ongoing();
        assertEquals("ongoing_tasks", n.getChannelId());
        // With three tasks, the title states their count, and the text joins one label per task,
        // the chat count in parentheses. No controls are offered.
        assertEquals("3 项后台任务进行中", text(n, Notification.EXTRA_TITLE));
        assertEquals("生成回复(2) · 历史导入 · 语音朗读", text(n, Notification.EXTRA_TEXT));
        assertEquals("[]", actions(n));
        // The tts task adds media playback to the data-sync type.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC | ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK, svc.foregroundServiceType);
        // The system's data-sync time limit stops the service.
        svc.onTimeout(0, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        assertTrue(shadowOf(svc).isStoppedBySelf());
        assertNull(ongoing());

        // One import: its title and text, determinate progress and its pause control.
        send("task-sync", ",\"tasks\":{\"importTask\":{\"title\":\"导入历史\",\"subtitle\":\"第 3 项\",\"progress\":3,\"max\":10,\"indeterminate\":false}}");
        n = ongoing();
        assertEquals("导入历史", text(n, Notification.EXTRA_TITLE));
        assertEquals("第 3 项", text(n, Notification.EXTRA_TEXT));
        assertEquals(3, n.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(10, n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertFalse(n.extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE));
        assertEquals("[暂停导入]", actions(n));
        assertEquals(200 + Math.abs("pause-import".hashCode() % 50), shadowOf(n.actions[0].actionIntent).getRequestCode());
        assertEquals("import", shadowOf(n.contentIntent).getSavedIntent().getStringExtra(X + "ROUTE_KIND"));
        // With no tts task, the type drops back to data sync alone.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC, svc.foregroundServiceType);

        send("task-sync", ",\"tasks\":{}");
        assertNull(ongoing());
        // An empty task set removes the notification and leaves the foreground state.
        assertTrue(shadowOf(svc).isForegroundStopped());
    }

    @Test
    public void aChatOnlyTaskWaitsWhileTheActivityIsResumed() throws Exception {
        send("task-sync", ",\"tasks\":{\"chat\":{\"sessionId\":\"s-1\",\"title\":\"Hello\",\"subtitle\":\"写作中\"}}");
        // While the activity is resumed, a chat-only task does not start the service at once.
        // After 1800 ms it does.
        assertNull(BackgroundTaskService.activeService);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1800));
        runServices();
        Notification n = ongoing();
        assertEquals("Hello", text(n, Notification.EXTRA_TITLE));
        assertEquals("写作中", text(n, Notification.EXTRA_TEXT));
        // No progress is given, so the bar is indeterminate.
        assertTrue(n.extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE));
        assertEquals("[停止生成]", actions(n));
        assertEquals("s-1", shadowOf(n.actions[0].actionIntent).getSavedIntent().getStringExtra(X + "CONTROL_SESSION_ID"));
        assertEquals("s-1", shadowOf(n.contentIntent).getSavedIntent().getStringExtra(X + "ROUTE_ID"));
    }

    @Test
    public void notifyPostsAlertsWithActionsAndShortcutsAndTheCleanupsRemoveThem() throws Exception {
        // No permission has been granted yet, so notify posts nothing.
        assertNull(notify("t-0", ""));
        shadowOf(app).grantPermissions(POST);
        // Ticket and billing share one channel, and an unknown channel such as "other" falls back
        // to reply alerts.
        String[][] channels = {{"reply", "reply_alerts"}, {"import", "import_alerts"}, {"ticket", "service_alerts"},
                {"billing", "service_alerts"}, {"update", "app_updates"}, {"other", "reply_alerts"}};
        for (String[] c : channels) {
            assertEquals(c[1], notify("t-" + c[0], ",\"channel\":\"" + c[0] + "\"").getChannelId());
        }
        Notification n = notify("reply:s-1", ",\"copyText\":\"答案\",\"canReadAloud\":true");
        // Actions come in a fixed order: reply, read aloud, copy. The reply action carries a
        // RemoteInput keyed X + "INLINE_REPLY_TEXT".
        assertEquals("[回复, 朗读, 复制]", actions(n));
        assertEquals(X + "INLINE_REPLY_TEXT", n.actions[0].getRemoteInputs()[0].getResultKey());
        assertEquals(Notification.MessagingStyle.class.getName(), n.extras.getString(Notification.EXTRA_TEMPLATE));
        // The shortcut id is "chat_" plus the hex of the tag's hashCode. It is both published and
        // kept in the "app-shortcuts" preferences.
        String id = "chat_" + Integer.toHexString("reply:s-1".hashCode());
        assertEquals(id, n.getShortcutId());
        ShortcutManager sm = app.getSystemService(ShortcutManager.class);
        assertTrue(shortcuts(sm).contains(id));
        assertTrue(app.getSharedPreferences("app-shortcuts", 0).getStringSet("ids", null).contains(id));
        n = notify("t-r", ",\"errorKind\":\"insufficient_balance\"");
        assertEquals("[去充值]", actions(n));
        // An insufficient-balance error offers a single action that routes to recharge.
        assertEquals("recharge", shadowOf(n.actions[0].actionIntent).getSavedIntent().getStringExtra(X + "ROUTE_KIND"));
        assertEquals("[重试]", actions(notify("t-f", ",\"errorKind\":\"failed\"")));

        send("cancel-notify", ",\"tag\":\"t-import\"");
        assertNull(shadowOf(nm).getNotification("t-import", 2000));
        send("remove-shortcut", ",\"sessionId\":\"s-1\"");
        assertFalse(shortcuts(sm).contains(id));
        // Removing the shortcut by session id drops it from both the manager and the stored set.
        assertFalse(app.getSharedPreferences("app-shortcuts", 0).getStringSet("ids", null).contains(id));
        send("clear-all-alerts", "");
        // Clearing all alerts leaves the notification manager with nothing at all.
        assertEquals(0, shadowOf(nm).size());
        notify("reply:s-2", "");
        send("clear-shortcuts", "");
        assertTrue(sm.getDynamicShortcuts().isEmpty());
        // clear-shortcuts removes the stored key itself, so the set reads as null rather than
        // empty.
        assertNull(app.getSharedPreferences("app-shortcuts", 0).getStringSet("ids", null));
    }

    @Test
    public void notificationActionsReachTheLivePage() throws Exception {
        shadowOf(app).grantPermissions(POST);
        Notification n = notify("reply:s-1", ",\"copyText\":\" 答案 \",\"canReadAloud\":true");
        Intent typed = new Intent();
        Bundle input = new Bundle();
        input.putCharSequence(X + "INLINE_REPLY_TEXT", "  再说说 ");
        RemoteInput.addResultsToIntent(n.actions[0].getRemoteInputs(), typed, input);
        fire(n.actions[0].actionIntent, typed);
        // The typed text "  再说说 " reaches the page trimmed, with the alert's session id added.
        assertPageGot("{\"type\":\"inline-reply\",\"sessionId\":\"s-1\",\"text\":\"再说说\"}");
        // Sending a follow-up shows progress in the ongoing notification and dismisses the reply
        // alert.
        assertEquals("正在发送追问…", text(ongoing(), Notification.EXTRA_TEXT));
        assertNull(shadowOf(nm).getNotification("reply:s-1", 2000));
        fire(n.actions[1].actionIntent, null);
        assertPageGot("{\"type\":\"read-aloud\",\"sessionId\":\"s-1\"}");
        int before = scripts.size();
        fire(n.actions[2].actionIntent, null);
        // The copy action trims the copy text and only toasts, adding no page script.
        assertEquals("答案", app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("已复制回复", ShadowToast.getTextOfLatestToast());
        assertEquals(before, scripts.size());
        fire(notify("t-f", ",\"errorKind\":\"failed\"").actions[0].actionIntent, null);
        assertPageGot("{\"type\":\"retry-chat\",\"sessionId\":\"s-1\"}");
        String[][] controls = {{"stop-chat", "{\"type\":\"stop-chat\",\"sessionId\":\"s-1\"}"}, {"pause-import", "{\"type\":\"pause-import\"}"},
                {"pause-tts", "{\"type\":\"pause-tts\"}"}, {"resume-tts", "{\"type\":\"resume-tts\"}"}, {"stop-tts", "{\"type\":\"stop-tts\"}"}};
        // Only stop-chat carries a session id; the import and tts controls send their type alone.
        for (String[] c : controls) {
            fire(control(c[0]), null);
            assertPageGot(c[1]);
        }
        before = scripts.size();
        fire(control("cancel-update"), null);
        // cancel-update is handled natively by setting the update manager's flag, and no script
        // goes to the page.
        assertTrue(activity.updateManager.cancelFlag.get());
        assertEquals(before, scripts.size());
    }

    @Test
    public void withoutALivePageAnActionOpensTheChatWithThePendingAction() throws Exception {
        shadowOf(app).grantPermissions(POST);
        Notification n = notify("reply:s-1", ",\"canReadAloud\":true");
        PendingIntent retry = notify("t-f", ",\"errorKind\":\"failed\"").actions[0].actionIntent;
        // The activity is destroyed after posting, so no live page remains to take the actions.
        controller.pause().stop().destroy();
        Intent typed = new Intent();
        Bundle input = new Bundle();
        input.putCharSequence(X + "INLINE_REPLY_TEXT", "再说说");
        RemoteInput.addResultsToIntent(n.actions[0].getRemoteInputs(), typed, input);
        // Each case pairs a PendingIntent, its fill-in and the pending action expected. Only the
        // inline reply carries typed text.
        Object[][] cases = {{retry, null, "retry-chat"}, {n.actions[1].actionIntent, null, "read-aloud"}, {n.actions[0].actionIntent, typed, "inline-reply"}};
        Intent opened = null;
        for (Object[] c : cases) {
            fire((PendingIntent) c[0], (Intent) c[1]);
            opened = shadowOf(app).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
            assertEquals("session", opened.getStringExtra(X + "ROUTE_KIND"));
            assertEquals("s-1", opened.getStringExtra(X + "ROUTE_ID"));
            assertEquals(c[2], opened.getStringExtra(X + "PENDING_ACTION"));
        }
        // Only the last case, the inline reply, adds PENDING_TEXT.
        assertEquals("再说说", opened.getStringExtra(X + "PENDING_TEXT"));
        // Relaunching with that intent rebuilds the same action JSON the live page would have
        // received.
        assertEquals("{\"type\":\"inline-reply\",\"sessionId\":\"s-1\",\"text\":\"再说说\"}", StartApp.launch(opened).get().pendingAction);
    }

    @Test
    public void readAloudHoldsMediaSessionAndFocusAndPausesWhenFocusIsLostOrAudioBecomesNoisy() throws Exception {
        String tts = ",\"tasks\":{\"tts\":{\"title\":\"第一段\",\"playing\":true}}";
        send("task-sync", tts);
        BackgroundTaskService svc = BackgroundTaskService.activeService;
        assertNotNull(svc.mediaSession);
        assertTrue(svc.audioFocusHeld);
        // Read-aloud alone needs only the media playback type.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK, svc.foregroundServiceType);
        Notification n = ongoing();
        assertEquals("[暂停, 停止]", actions(n));
        assertEquals(260, shadowOf(n.actions[1].actionIntent).getRequestCode());
        assertNotNull(n.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION));
        AudioManager am = app.getSystemService(AudioManager.class);
        // Losing audio focus releases it and asks the page to pause.
        shadowOf(am).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(svc.audioFocusHeld);
        assertPageGot("{\"type\":\"pause-tts\"}");
        // A new sync with playing true takes the focus back.
        send("task-sync", tts);
        assertTrue(svc.audioFocusHeld);
        int before = scripts.size();
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(svc.audioFocusHeld);
        // The noisy-audio broadcast adds exactly one script, the pause.
        assertEquals(before + 1, scripts.size());
        assertPageGot("{\"type\":\"pause-tts\"}");
        send("task-sync", ",\"tasks\":{}");
        // An empty task set releases the media session.
        assertNull(svc.mediaSession);
    }

    @Test
    public void aPlaceholderReplyClearsItselfAfter12Seconds() throws Exception {
        // A retry control with no running task shows a placeholder generating reply. After 12 s,
        // it empties the task state and the service stops itself.
        fire(control("retry-chat"), null);
        assertEquals("正在生成回复", text(ongoing(), Notification.EXTRA_TITLE));
        assertEquals("正在重试生成…", text(ongoing(), Notification.EXTRA_TEXT));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        assertEquals(TaskState.EMPTY, BackgroundTaskService.taskState);
        assertTrue(shadowOf(BackgroundTaskService.activeService).isStoppedBySelf());
        assertNull(ongoing());
    }

    @Test
    public void statusAndPermissionRequestAnswerThePageAndSettingsOpen() throws Exception {
        send("status", ",\"id\":7");
        JSONObject status = reply(0);
        assertEquals(7, status.getLong("id"));
        // Before any request, the permission reads "prompt", and the reply reports the SDK level
        // this run uses.
        assertEquals("prompt", status.getString("permission"));
        assertEquals(35, status.getInt("sdkInt"));
        assertTrue(status.getBoolean("postNotificationsRequired"));
        assertFalse(status.getBoolean("batteryOptimizationIgnored"));
        assertFalse(status.getBoolean("promotedNotificationsEnabled"));
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);

        send("request-permission", ",\"id\":8");
        // A request gets no reply right away. The reply with id 8 is sent from
        // onRequestPermissionsResult, after the prompt with request code 3.
        assertEquals(1, replies.size());
        Object prompt = shadowOf(activity).getLastRequestedPermission();
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(POST, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(POST);
        activity.onRequestPermissionsResult(3, new String[] {POST}, new int[] {0});
        assertEquals(8, reply(1).getLong("id"));
        assertEquals("granted", reply(1).getString("permission"));
        // Battery optimisation was set to ignored after the first status, so only this reply shows
        // it.
        assertTrue(reply(1).getBoolean("batteryOptimizationIgnored"));

        shadowOf(app).denyPermissions(POST);
        send("status", ",\"id\":9");
        assertEquals("denied", reply(2).getString("permission"));
        // Asked once already: the second request opens the app's notification settings.
        send("request-permission", ",\"id\":10");
        assertEquals("denied", reply(3).getString("permission"));
        // The same prompt object shows that no new system prompt was made.
        assertSame(prompt, shadowOf(activity).getLastRequestedPermission());
        // The "request" row checks the settings screen that the second request opened; the other
        // rows send their own message first.
        String[][] screens = {{"request", "android.settings.APP_NOTIFICATION_SETTINGS"},
                {"open-notification-settings", "android.settings.APP_NOTIFICATION_SETTINGS"},
                {"open-battery-settings", "android.settings.APPLICATION_DETAILS_SETTINGS"}};
        for (String[] s : screens) {
            if (!"request".equals(s[0])) send(s[0], "");
            Intent opened = shadowOf(app).getNextStartedActivity();
            assertEquals(s[1], opened.getAction());
            // The app notification settings screen gets the package as an extra, and the details
            // screen gets it as a package: URI.
            assertTrue(app.getPackageName().equals(opened.getStringExtra("android.provider.extra.APP_PACKAGE"))
                    || ("package:" + app.getPackageName()).equals(String.valueOf(opened.getData())));
        }
    }
}
