/*
 * Runs a foreground service that mirrors one shared TaskState (chat generation, history import,
 * read-aloud and update download) as a single ongoing notification, and routes notification button
 * taps back to the app. The static syncTaskState is the entry point for app code. It stores the
 * state, then either posts work to the running instance through mainHandler, starts the service
 * with a TASK_SYNC intent, or stops the service when nothing is active. onStartCommand handles
 * TASK_CONTROL taps and otherwise re-applies the stored state. applyTaskState builds the media
 * session, audio focus, noisy-audio receiver and notification, and stopTaskService tears them all
 * down. Placeholder states get a 12-second delayed runnable held in timeoutTask.
 */
package land.deepseek.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import androidx.activity.DeferredAction;
import androidx.lifecycle.PlatformCalls;

import app.core.AudioFocusListener;
import app.core.NoisyAudioReceiver;
import app.core.MediaControlCallback;
import app.core.ProgressStyleApi;
import app.core.ChatTask;
import app.core.HistoryImportState;
import app.core.NotificationHelper;
import app.core.TaskState;
import app.core.ReadAloudItem;
import app.core.DownloadProgress;
import app.core.NotifyIcons;
import app.core.PendingRequest;
import app.core.ActivityEventHandler;
import app.core.NativeActionRunner;
import app.core.BackgroundTaskRunner;

import land.deepseek.app.beta.R;

/**
 * Static fields connect this instance to callers that hold no reference to it. Instance fields
 * change only in service callbacks and in the methods they call, which run on the main looper, the
 * same looper mainHandler posts to.
 */
public final class BackgroundTaskService extends Service {
    private static final String EXTRA_NOTIFY_TAG = "land.deepseek.extra.NOTIFY_TAG";
    private static final String EXTRA_INLINE_REPLY_TEXT = "land.deepseek.extra.INLINE_REPLY_TEXT";
    private static final String EXTRA_COPY_TEXT = "land.deepseek.extra.COPY_TEXT";
    /**
     * Twelve seconds is how long a placeholder state, from startPendingReply or the read-aloud
     * branch, waits before the runnable posted with it runs.
     */
    private static final long PENDING_STATE_TIMEOUT_MS = 12_000L;
    /**
     * A fixed id means startForeground and notify always address the same entry, so each refresh
     * replaces the notification instead of adding one.
     */
    private static final int TASK_NOTIFICATION_ID = 1001;

    /**
     * Main-looper handler used for every deferred step: placeholder timeouts, forwarding controls
     * to the bridge, and handing syncTaskState calls to the service.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * When this is null, controls can't be forwarded in-process, so onStartCommand falls back to
     * launching MainActivity with the action as extras.
     */
    public static volatile ActivityEventHandler activityBridge;
    /**
     * Holds the last state written by syncTaskState or by the placeholder builders below; volatile
     * so a write made on another thread is seen by the main thread.
     */
    public static volatile TaskState taskState = TaskState.EMPTY;
    /**
     * Set in onCreate and cleared in onDestroy only while it still points at this instance, so a
     * late destroy of an old instance can't erase a newer one.
     */
    public static volatile BackgroundTaskService activeService;

    public MediaSession mediaSession;
    public AudioManager audioManager;
    public AudioFocusRequest audioFocusRequest;
    public final AudioFocusListener audioFocusListener = new AudioFocusListener(this);
    /**
     * True only after requestAudioFocus returned GRANTED; abandonAudioFocus releases focus only
     * when this is set.
     */
    public boolean audioFocusHeld;
    /**
     * Guards registration so the receiver is added at most once and is unregistered only when it
     * was actually registered.
     */
    public boolean noisyReceiverRegistered;
    public final NoisyAudioReceiver noisyReceiver = new NoisyAudioReceiver(this);
    /**
     * Together with foregroundServiceType, this records the last successful startForeground, so
     * applyTaskState can tell a plain update from a needed type change.
     */
    public boolean foregroundActive;
    public int foregroundServiceType;

    /**
     * The delayed runnable currently queued on mainHandler, kept so cancelTimeout can remove it
     * before a new one replaces it.
     */
    public Runnable timeoutTask;

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        activeService = this;
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Channels must exist before the first notification is posted; applyTaskState creates them
        // again before each build.
        NotificationHelper.createNotificationChannels(this);
    }

    @Override
    public final void onDestroy() {
        if (activeService == this) {
            activeService = null;
        }
        // Drops the pending timeout and media resources before the flags are reset, so no delayed
        // runnable or audio focus outlives the service.
        cancelTimeout();
        releaseMediaSession();
        foregroundActive = false;
        foregroundServiceType = 0;
        super.onDestroy();
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or any action other than TASK_CONTROL (such as TASK_SYNC from
        // syncTaskState), falls through to re-applying the stored taskState.
        String action = intent != null ? intent.getAction() : null;
        if ("land.deepseek.action.TASK_CONTROL".equals(action)) {
            String taskAction = intent.getStringExtra("land.deepseek.extra.CONTROL_ACTION");
            String sessionId = intent.getStringExtra("land.deepseek.extra.CONTROL_SESSION_ID");
            String notifyTag = intent.getStringExtra(EXTRA_NOTIFY_TAG);
            if ("copy-text".equals(taskAction)) {
                String reply = intent.getStringExtra(EXTRA_COPY_TEXT);
                // Blank replies copy nothing; others are trimmed, so "  hi " is copied as "hi".
                // Clipboard errors are swallowed so the notification is still dismissed below.
                if (reply != null && !reply.trim().isEmpty()) {
                    try {
                        ClipboardManager clipboard = getSystemService(ClipboardManager.class);
                        if (clipboard != null) {
                            clipboard.setPrimaryClip(
                                    ClipData.newPlainText("DeepSeek 回复", reply.trim()));
                            Toast.makeText(getApplicationContext(), "已复制回复", Toast.LENGTH_SHORT)
                                    .show();
                        }
                    } catch (RuntimeException ignored) {
                    }
                }
                // The tag names the notification that carried the button; cancelling it dismisses
                // that reply card.
                if (notifyTag != null && !notifyTag.isEmpty()) {
                    NotificationHelper.cancelNotification(this, notifyTag);
                }
                // The service stops only when no other task is running, since otherwise the
                // ongoing task notification must stay.
                if (!taskState.hasActiveTask()) stopTaskService();
                return START_NOT_STICKY;
            }
            if ("inline-reply".equals(taskAction)) {
                Bundle replies = RemoteInput.getResultsFromIntent(intent);
                String inlineText = "";
                if (replies != null) {
                    CharSequence value = replies.getCharSequence(EXTRA_INLINE_REPLY_TEXT);
                    if (value != null) inlineText = value.toString().trim();
                }
                // Caps the reply length: a 2500-character entry keeps its first 2000 characters.
                if (inlineText.length() > 2000) inlineText = inlineText.substring(0, 2000);
                if (notifyTag != null && !notifyTag.isEmpty()) {
                    NotificationHelper.cancelNotification(this, notifyTag);
                }
                // Both a nonempty text and a session id passing isSafeSessionId are required;
                // otherwise the tap only dismisses the card.
                if (!inlineText.isEmpty() && PendingRequest.isSafeSessionId(sessionId)) {
                    if (activityBridge != null) {
                        // With nothing running, a placeholder chat task is shown first, so the
                        // notification stays foreground until real state arrives or the timeout
                        // runnable fires.
                        if (!taskState.hasActiveTask()) {
                            startPendingReply(sessionId, "正在发送追问…");
                        }
                        sendControl("inline-reply", sessionId, inlineText);
                    } else {
                        openChatRoute(sessionId, "inline-reply", inlineText);
                        if (!taskState.hasActiveTask()) {
                            stopTaskService();
                        }
                    }
                } else if (!taskState.hasActiveTask()) {
                    stopTaskService();
                }
                return START_NOT_STICKY;
            }
            // Same flow as inline-reply, but without text: a valid session id alone is enough to
            // retry.
            if ("retry-chat".equals(taskAction)) {
                if (notifyTag != null && !notifyTag.isEmpty()) {
                    NotificationHelper.cancelNotification(this, notifyTag);
                }
                if (PendingRequest.isSafeSessionId(sessionId)) {
                    if (activityBridge != null) {
                        if (!taskState.hasActiveTask()) {
                            startPendingReply(sessionId, "正在重试生成…");
                        }
                        sendControl("retry-chat", sessionId, "");
                    } else {
                        openChatRoute(sessionId, "retry-chat", "");
                        if (!taskState.hasActiveTask()) {
                            stopTaskService();
                        }
                    }
                } else if (!taskState.hasActiveTask()) {
                    stopTaskService();
                }
                return START_NOT_STICKY;
            } else if ("read-aloud".equals(taskAction)) {
                if (notifyTag != null && !notifyTag.isEmpty()) {
                    NotificationHelper.cancelNotification(this, notifyTag);
                }
                if (PendingRequest.isSafeSessionId(sessionId)) {
                    if (activityBridge != null) {
                        // A preparing read-aloud entry is added only when none exists, keeping
                        // keepAlive, chat and import unchanged; an existing tts entry is left as
                        // it is.
                        ReadAloudItem prefs = taskState.tts;
                        if (prefs == null) {
                            TaskState preparing = taskState.withTasks(taskState.keepAlive, taskState.chat, taskState.importTask, new ReadAloudItem("语音朗读", "准备朗读…", false, false, null));
                            taskState = preparing;
                            applyTaskState(preparing);
                            // The previous timeout is cancelled before the new one is stored, so
                            // at most one runnable is ever queued.
                            cancelTimeout();
                            timeoutTask = new BackgroundTaskRunner(this, preparing, 1);
                            mainHandler.postDelayed(timeoutTask, PENDING_STATE_TIMEOUT_MS);
                        }
                        sendControl("read-aloud", sessionId, "");
                    } else {
                        openChatRoute(sessionId, "read-aloud", "");
                        if (!taskState.hasActiveTask()) {
                            stopTaskService();
                        }
                    }
                } else if (!taskState.hasActiveTask()) {
                    stopTaskService();
                }
                return START_NOT_STICKY;
            } else {
                // Any other action goes to sendControl, which ignores names outside its list. If
                // no task remains the service stops; otherwise control falls through to refresh
                // the notification.
                sendControl(taskAction, sessionId, "");
                if (!taskState.hasActiveTask()) {
                    stopTaskService();
                    return START_NOT_STICKY;
                }
            }
        }
        // Any pending placeholder timeout is dropped here because the notification is being
        // rebuilt from the latest shared state.
        cancelTimeout();
        applyTaskState(taskState);
        return START_NOT_STICKY;
    }

    @Override
    public final void onTimeout(int startId, int fgsType) {
        stopTaskService();
    }

    /**
     * Turns one TaskState into media session, audio focus, noisy receiver and notification, then
     * either promotes the service to foreground or just re-posts the notification. A null or
     * inactive state stops the service instead.
     */
    public final void applyTaskState(TaskState state) {
        if (state == null) {
            stopTaskService();
            return;
        }
        // keepAlive gates the chat and import entries: below, both are shown only when it is true,
        // while download and tts are shown on their own.
        boolean busy = state.keepAlive;
        HistoryImportState importState = state.importTask;
        DownloadProgress download = state.download;
        ReadAloudItem tts = state.tts;

        if (!state.hasActiveTask()) {
            stopTaskService();
            return;
        }

        // The media session lives only while a read-aloud entry exists; without one,
        // releaseMediaSession drops the session, receiver and focus together.
        if (tts != null) {
            if (mediaSession == null) {
                mediaSession = new MediaSession(this, "DeepSeekLandTTS");
                // The session is created once and reused; later calls only update its metadata and
                // playback state.
                mediaSession.setCallback(new MediaControlCallback());
                mediaSession.setActive(true);
            }
            String title = tts != null ? tts.title : "语音朗读";
            String artist = tts != null ? tts.status : "DeepSeek Land";
            MediaMetadata.Builder meta = new MediaMetadata.Builder()
                    .putString(MediaMetadata.METADATA_KEY_TITLE, title)
                    .putString(MediaMetadata.METADATA_KEY_ARTIST, artist);
            Bitmap coverArt =
                    tts != null
                            ? NotifyIcons.loadIcon(this, tts.avatar, false)
                            : null;
            if (coverArt != null) {
                meta.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, coverArt);
                meta.putBitmap(MediaMetadata.METADATA_KEY_ART, coverArt);
            }
            mediaSession.setMetadata(meta.build());
            // paused takes precedence over playable, so a paused entry reports PAUSED even if
            // playable, and an entry that is neither reports BUFFERING.
            int ps = tts == null
                            ? PlaybackState.STATE_STOPPED
                            : tts.paused ? PlaybackState.STATE_PAUSED
                            : tts.playable ? PlaybackState.STATE_PLAYING
                            : PlaybackState.STATE_BUFFERING;
            // The playback speed is 0 while paused and 1 otherwise, matching the state chosen
            // above.
            mediaSession.setPlaybackState(
                    new PlaybackState.Builder()
                            .setActions(
                                    PlaybackState.ACTION_STOP
                                            | PlaybackState.ACTION_PAUSE
                                            | PlaybackState.ACTION_PLAY
                                            | PlaybackState.ACTION_PLAY_PAUSE)
                            .setState(ps, PlaybackState.PLAYBACK_POSITION_UNKNOWN, tts != null && tts.paused ? 0f : 1f)
                            .build());
            // Registered once per media session; on API 33 and later the receiver is registered
            // with the not-exported flag.
            if (!noisyReceiverRegistered) {
                try {
                    IntentFilter filter =
                            new IntentFilter(
                                    AudioManager.ACTION_AUDIO_BECOMING_NOISY);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        registerReceiver(noisyReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                    } else {
                        registerReceiver(noisyReceiver, filter);
                    }
                    noisyReceiverRegistered = true;
                } catch (RuntimeException ignored) {
                }
            }
            // Focus is requested only while playing and not already held; pausing abandons it.
            if (tts != null && !tts.paused) {
                if (!audioFocusHeld && audioManager != null) {
                    try {
                        AudioAttributes attrs =
                                new AudioAttributes.Builder()
                                        .setUsage(AudioAttributes.USAGE_MEDIA)
                                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                        .build();
                        audioFocusRequest =
                                new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                                        .setAudioAttributes(attrs)
                                        .setOnAudioFocusChangeListener(audioFocusListener, mainHandler)
                                        .build();
                        // Denial or an exception leaves audioFocusHeld false, so the next
                        // applyTaskState tries again.
                        audioFocusHeld =
                                audioManager.requestAudioFocus(audioFocusRequest)
                                        == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
                    } catch (RuntimeException ignored) {
                        audioFocusHeld = false;
                    }
                }
            } else {
                abandonAudioFocus();
            }
        } else {
            releaseMediaSession();
        }

        // 前台服务类型：数据同步与语音播放按需组合，至少为数据同步。
        int desiredType = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (state.needsDataSync()) {
                desiredType |= ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC;
            }
            if (tts != null) {
                desiredType |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
            }
            if (desiredType == 0) desiredType = ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC;
        }
        MediaSession.Token mediaToken = mediaSession != null ? mediaSession.getSessionToken() : null;
        NotificationHelper.createNotificationChannels(this);
        int accentColor = NotificationHelper.accentColor;
        String mediaTitle = "DeepSeek Land";
        String opHint = "";
        if (state.activeCount() > 0) {
            // With several tasks, the title shows the count and the text joins one label per task,
            // with the chat label carrying its count when above 1 and the download label its
            // percent.
            if (state.activeCount() > 1) {
                mediaTitle = state.activeCount() + " 项后台任务进行中";
                StringBuilder summary = new StringBuilder();
                if (busy && state.chat != null) {
                    int count = state.chat.count;
                    TaskState.appendSummary(summary, count > 1 ? "生成回复(" + count + ")" : "生成回复");
                }
                if (busy && importState != null) {
                    TaskState.appendSummary(summary, "历史导入");
                }
                if (tts != null) {
                    TaskState.appendSummary(summary, "语音朗读");
                }
                if (download != null) {
                    TaskState.appendSummary(summary, "更新下载 " + download.percent + "%");
                }
                opHint = summary.toString();
            } else {
                // A single task picks title and text in one priority order: tts, then import (only
                // with keepAlive), then download, then chat.
                if (tts != null) mediaTitle = tts.title;
                else if (importState != null && busy) mediaTitle = importState.title;
                else if (download != null) {
                    String ver = download.label;
                    // An empty download label yields a generic title instead of a title ending in
                    // a blank version.
                    mediaTitle = ver.isEmpty() ? "正在下载应用更新" : "正在下载更新 " + ver;
                } else if (state.chat != null) mediaTitle = state.chat.title;
                if (tts != null) opHint = tts.status;
                else if (importState != null && busy) opHint = importState.subtitle;
                else if (download != null) opHint = download.formatProgress();
                else if (state.chat != null) opHint = state.chat.subtitle;
            }
        }
        Notification.Builder builder =
                new Notification.Builder(this, "ongoing_tasks")
                        .setSmallIcon(R.drawable.ic_notify_whale)
                        .setColor(accentColor)
                        .setOngoing(true)
                        .setOnlyAlertOnce(true)
                        .setContentTitle(mediaTitle)
                        .setContentText(opHint)
                        .setContentIntent(NotificationHelper.buildContentIntent(this,
                                state.activeCount() == 1
                                        ? busy
                                                && state.chat != null
                                                && !state.chat.sessionId.isEmpty()
                                        ? new PendingRequest(0, "session", state.chat.sessionId)
                                        : busy && importState != null
                                        ? new PendingRequest(0, "import", "")
                                        : null
                                        : null,
                                101))
                        .setCategory(state.isReadAloudOnly() ? Notification.CATEGORY_TRANSPORT : Notification.CATEGORY_PROGRESS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            NotificationHelper.applyForegroundBehavior(builder);
        }
        // An avatar is loaded only when exactly one task is active, taking the tts avatar before
        // the chat avatar.
        Bitmap taskLargeIcon =
                NotifyIcons.loadIcon(
                        this,
                        state.activeCount() == 1
                                ? tts != null
                                        ? tts.avatar
                                        : busy && state.chat != null
                                        ? state.chat.avatar
                                        : null
                                : null,
                        !state.isReadAloudOnly());
        if (taskLargeIcon != null) {
            builder.setLargeIcon(taskLargeIcon);
        }
        // A progress display is added only when exactly one task is active and that task is a
        // download, an import or a chat.
        if (state.activeCount() == 1 && (download != null || busy && importState != null || busy && state.chat != null)) {
            // On API 36 and later, unless only read-aloud is running, the notification requests
            // promoted-ongoing status and uses ProgressStyle; otherwise it uses the classic
            // setProgress bar.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.BAKLAVA && !state.isReadAloudOnly()) {
                Bundle ex = new Bundle();
                ex.putBoolean("android.requestPromotedOngoing", true);
                builder.addExtras(ex);
                String shortLabel = null;
                if (state.activeCount() == 1 && !state.isReadAloudOnly()) {
                    // The import percent is progress*100/max, rounded and clamped to 0..100: 37 of
                    // 120 gives round(30.83) = 31%. An indeterminate import or a max of 0 shows a
                    // text label instead.
                    shortLabel =
                            download != null
                                    ? download.totalBytes > 0L
                                            ? download.percent + "%"
                                            : "下载中"
                                    : busy && importState != null
                                    ? (!importState.indeterminate && importState.max > 0
                                            ? Math.max(0, Math.min(100, (int) Math.round(importState.progress * 100.0D / importState.max))) + "%"
                                            : "导入中")
                                    : busy
                                    && state.chat != null
                                    ? state.chat.count > 1
                                            ? "生成" + state.chat.count
                                            : "生成中"
                                    : null;
                }
                if (shortLabel != null && !shortLabel.isEmpty()) {
                    ProgressStyleApi.setShortCriticalText(builder, shortLabel);
                }
                Notification.ProgressStyle progressStyle = ProgressStyleApi.newProgressStyle();
                // max is getProgress() floored at 1. value is the download percent or the import
                // progress, clamped into 0..max, so 150 with max 100 becomes 100. A complete
                // state, or a progress of 0 or less, gives an indeterminate bar.
                if (!state.isComplete() && state.getProgress() > 0) {
                    int max = Math.max(1, state.getProgress());
                    int value = state.activeCount() == 1
                            ? download != null
                                    ? download.percent
                                    : busy && importState != null ? importState.progress : 0
                            : 0;
                    value = Math.max(0, Math.min(value, max));
                    ProgressStyleApi.setStyledByProgress(progressStyle
                            .addProgressSegment(ProgressStyleApi.newSegment(max).setColor(accentColor))
                            .setProgress(value));
                } else {
                    ProgressStyleApi.setProgressIndeterminate(progressStyle);
                }
                builder.setStyle(progressStyle);
            } else {
                // Classic bar: max comes from getProgress, the current value follows the same
                // single-task rule as above, and isComplete is passed as the indeterminate flag.
                builder.setProgress(state.getProgress(),
                        state.activeCount() == 1
                                ? download != null
                                        ? download.percent
                                        : busy && importState != null ? importState.progress : 0
                                : 0,
                        state.isComplete());
            }
        }
        // The names mapped here are all in sendControl's accepted list, so a tapped button is
        // never dropped there.
        String controlAction = state.getControlAction();
        // Actions outside this list add no control button.
        String controlLabel =
                "pause-tts".equals(controlAction) ? "暂停"
                        : "resume-tts".equals(controlAction) ? "继续"
                        : "stop-tts".equals(controlAction) ? "停止"
                        : "pause-import".equals(controlAction) ? "暂停导入"
                        : "cancel-update".equals(controlAction) ? "取消下载"
                        : "stop-chat".equals(controlAction) ? "停止生成"
                        : null;
        if (controlAction != null && controlLabel != null) {
            // The request code 200 + |hash % 50| falls in 200..249, so different actions usually
            // get separate PendingIntents. The session id is sent only when chat is the sole task.
            PendingIntent ctl =
                    NotificationHelper.buildTaskControlIntent(
                            this,
                            controlAction,
                            state.activeCount() == 1 && busy && state.chat != null
                                    ? state.chat.sessionId
                                    : "",
                            null,
                            200 + Math.abs(controlAction.hashCode() % 50));
            builder.addAction(new Notification.Action.Builder(null, controlLabel, ctl).build());
            // In read-aloud-only mode a second Stop button is added, and the compact media view
            // shows both buttons, at indices 0 and 1.
            if (state.isReadAloudOnly() && mediaToken != null) {
                PendingIntent stopIntent =
                        NotificationHelper.buildTaskControlIntent(
                                this,
                                "stop-tts",
                                "",
                                null,
                                260);
                builder.addAction(new Notification.Action.Builder(null, "停止", stopIntent).build());
                builder.setStyle(
                        new Notification.MediaStyle()
                                .setMediaSession(mediaToken)
                                .setShowActionsInCompactView(0, 1));
            }
        } else if (state.isReadAloudOnly() && mediaToken != null) {
            // Without a control button, read-aloud-only mode still gets the media style so the
            // session's transport controls appear.
            builder.setStyle(new Notification.MediaStyle().setMediaSession(mediaToken));
        }
        Notification taskNotification = builder.build();
        try {
            // Already foreground with the same type: notify() replaces the notification. A first
            // start or a changed type goes through startForeground, which records the new type.
            if (foregroundActive && foregroundServiceType == desiredType) {
                NotificationManager notificationManager =
                        getSystemService(NotificationManager.class);
                if (notificationManager != null) {
                    notificationManager.notify(TASK_NOTIFICATION_ID, taskNotification);
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // On Q and later the foreground type is passed through PlatformCalls; below Q
                    // the two-argument form takes no type.
                    PlatformCalls.startForeground(this, taskNotification, desiredType);
                } else {
                    startForeground(TASK_NOTIFICATION_ID, taskNotification);
                }
                foregroundActive = true;
                foregroundServiceType = desiredType;
            }
        } catch (RuntimeException ignored) {
            // If going foreground fails, the service stops rather than keep running without its
            // ongoing notification.
            stopTaskService();
        }
    }

    /**
     * Replaces the chat entry with a one-item placeholder for sessionId, with keepAlive true and
     * import and tts kept. It shows the placeholder, then queues a single 12-second runnable.
     */
    public final void startPendingReply(String sessionId, String label) {
        TaskState pending =
                taskState.withTasks(true, new ChatTask(1, sessionId, "正在生成回复", label, null), taskState.importTask, taskState.tts);
        taskState = pending;
        applyTaskState(pending);
        cancelTimeout();
        timeoutTask = new BackgroundTaskRunner(this, pending, 2);
        mainHandler.postDelayed(timeoutTask, PENDING_STATE_TIMEOUT_MS);
    }

    /**
     * NEW_TASK lets a service context start the activity; CLEAR_TOP with SINGLE_TOP reuses an
     * existing MainActivity instance. The text extra is added only when nonempty, and launch
     * failures are swallowed.
     */
    public final void openChatRoute(String sessionId, String control, String text) {
        try {
            Intent intent =
                    new Intent(this, MainActivity.class)
                            .addFlags(
                                    Intent.FLAG_ACTIVITY_NEW_TASK
                                            | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                            | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                            .putExtra("land.deepseek.extra.ROUTE_KIND", "session")
                            .putExtra("land.deepseek.extra.ROUTE_ID", sessionId)
                            .putExtra("land.deepseek.extra.PENDING_ACTION", control);
            if (!text.isEmpty()) intent.putExtra("land.deepseek.extra.PENDING_TEXT", text);
            startActivity(intent);
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Teardown order: cancel the timeout, release media, leave foreground and remove the
     * notification, then stopSelf. The flags reset so a later applyTaskState goes through
     * startForeground again.
     */
    public final void stopTaskService() {
        cancelTimeout();
        releaseMediaSession();
        if (foregroundActive) {
            try {
                stopForeground(STOP_FOREGROUND_REMOVE);
            } catch (RuntimeException ignored) {
            }
            foregroundActive = false;
            foregroundServiceType = 0;
        }
        stopSelf();
    }

    /**
     * Entry point for app code; null is treated as EMPTY. An inactive state posts a DeferredAction
     * to the live instance or calls stopService. An active state posts a runner to the live
     * instance, or starts the service with TASK_SYNC, whose onStartCommand then applies the stored
     * state.
     */
    public static void syncTaskState(Context context, TaskState state) {
        if (state == null) {
            state = TaskState.EMPTY;
        }
        // Stored first so that a service started below reads the new state in onStartCommand.
        taskState = state;
        Context appContext = context.getApplicationContext();
        if (!state.hasActiveTask()) {
            BackgroundTaskService service = activeService;
            if (service != null) {
                mainHandler.post(
                        new DeferredAction(3, service));
            } else {
                try {
                    appContext.stopService(
                            new Intent(appContext, BackgroundTaskService.class));
                } catch (RuntimeException ignored) {
                }
            }
            return;
        }
        BackgroundTaskService service = activeService;
        if (service != null) {
            mainHandler.post(
                    new BackgroundTaskRunner(
                            service, state, 0));
            return;
        }
        Intent intent =
                new Intent(appContext, BackgroundTaskService.class).setAction("land.deepseek.action.TASK_SYNC");
        try {
            // startForegroundService obliges the new service to call startForeground soon after;
            // onStartCommand does so through applyTaskState.
            appContext.startForegroundService(intent);
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Each step is guarded by its flag or a null check, so repeated calls after the first do
     * nothing more.
     */
    public final void releaseMediaSession() {
        if (noisyReceiverRegistered) {
            try {
                unregisterReceiver(noisyReceiver);
            } catch (RuntimeException ignored) {
            }
            noisyReceiverRegistered = false;
        }
        abandonAudioFocus();
        if (mediaSession != null) {
            try {
                mediaSession.setActive(false);
                mediaSession.release();
            } catch (RuntimeException ignored) {
            }
            mediaSession = null;
        }
    }

    /**
     * The request is cleared as well, so the next playback builds a fresh one.
     */
    public final void abandonAudioFocus() {
        if (audioFocusHeld && audioManager != null && audioFocusRequest != null) {
            try {
                audioManager.abandonAudioFocusRequest(audioFocusRequest);
            } catch (RuntimeException ignored) {
            }
            audioFocusHeld = false;
            audioFocusRequest = null;
        }
    }

    public final void cancelTimeout() {
        if (timeoutTask != null) {
            // Removes the queued runnable before the reference is dropped; without this a stale
            // timeout could still fire.
            mainHandler.removeCallbacks(timeoutTask);
            timeoutTask = null;
        }
    }

    /**
     * Control names are checked against a fixed list, and anything else, null included, is
     * dropped. Accepted ones are posted to the main looper only when a bridge is set.
     */
    public static void sendControl(String control, String sessionId, String text) {
        boolean relevant =
                "stop-chat".equals(control)
                        || "pause-import".equals(control)
                        || "stop-tts".equals(control)
                        || "pause-tts".equals(control)
                        || "resume-tts".equals(control)
                        || "cancel-update".equals(control)
                        || "inline-reply".equals(control)
                        || "retry-chat".equals(control)
                        || "read-aloud".equals(control)
                        || "copy-text".equals(control);
        if (!relevant) return;
        ActivityEventHandler bridge = activityBridge;
        if (bridge != null) {
            mainHandler.post(new NativeActionRunner(bridge, control, sessionId, text));
        }
    }
}
