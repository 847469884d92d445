/*
 * Posts and cancels the app's status-bar notifications and manages the chat shortcuts tied to
 * them. Channels are created again before every post. showNotification picks a channel from the
 * alert type and builds a notification whose tap opens the main activity with route extras. For
 * session replies it may add a messaging style with an avatar, a long-lived shortcut, and action
 * buttons aimed at the background task service. Posted tags go into a shared set, and pushed
 * shortcut ids are recorded in the "app-shortcuts" preferences so they can be removed later.
 */
package app.core;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.app.RemoteInput;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.os.Build;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import land.deepseek.app.BackgroundTaskService;
import land.deepseek.app.MainActivity;
import land.deepseek.app.beta.R;

public abstract class NotificationHelper {

    /** Tags of the notifications posted by this helper. */
    public static final ConcurrentHashMap.KeySetView<String, Boolean>
            activeTags = ConcurrentHashMap.newKeySet();

    /** Accent colour of the posted notifications. */
    public static final int accentColor = Color.parseColor("#4D6BFE");

    /**
     * On Android 13 and later the runtime POST_NOTIFICATIONS permission is checked first. On every
     * version the app-level notification switch must also be on; channel-level blocking is not
     * checked.
     */
    public static boolean canPostNotifications(final Context context) {
        if (context == null) return false;
        final NotificationManager notifications;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        notifications = context.getSystemService(NotificationManager.class);
        return notifications != null && notifications.areNotificationsEnabled();
    }

    public static void cancelNotification(
            final ContextWrapper context,
            final String tag
    ) {
        // Blank tags are ignored. The tag is trimmed before use, and 2000 is the id
        // showNotification posts with, so the tag alone picks the notification.
        if (context == null || tag == null || tag.trim().isEmpty()) return;
        final NotificationManager notifications =
                context.getSystemService(NotificationManager.class);
        if (notifications == null) return;
        final String cleaned = tag.trim();
        activeTags.remove(cleaned);
        notifications.cancel(cleaned, 2_000);
    }

    /**
     * Removes all dynamic shortcuts and the long-lived ones recorded in the
     * "app-shortcuts" preferences, then forgets the recorded ids.
     */
    public static void clearShortcuts(final MainActivity activity) {
        // Removing long-lived shortcuts needs Android 11 (R), so older versions return without
        // doing anything.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;
        try {
            final ShortcutManager shortcuts =
                    activity.getSystemService(ShortcutManager.class);
            final SharedPreferences stored = activity.getSharedPreferences(
                    "app-shortcuts", Context.MODE_PRIVATE);
            // Copied, because the set returned by getStringSet must not be modified.
            final Set<String> known = new HashSet<>(
                    stored.getStringSet("ids", Collections.emptySet()));
            if (shortcuts != null) {
                shortcuts.removeAllDynamicShortcuts();
                if (!known.isEmpty()) shortcuts.removeLongLivedShortcuts(new ArrayList<>(known));
            }
            // The recorded ids are dropped even when the shortcut service is unavailable. Runtime
            // errors anywhere in this block are swallowed.
            stored.edit().remove("ids").apply();
        } catch (final RuntimeException ignored) {
        }
    }

    /**
     * Creating an existing channel again only refreshes its name and description, so this can run
     * before every post.
     */
    public static void createNotificationChannels(final Context context) {
        if (context == null) return;
        final NotificationManager notifications =
                context.getSystemService(NotificationManager.class);
        if (notifications == null) return;

        // Ongoing work: low importance, with no badge, sound or vibration.
        NotificationChannel channel = new NotificationChannel(
                "ongoing_tasks",
                "后台运行与进度",
                NotificationManager.IMPORTANCE_LOW);
        channel.setDescription(
                "AI 生成、历史导入、语音朗读或更新下载进行时的状态栏进度与保活");
        channel.setShowBadge(false);
        channel.setSound(null, null);
        channel.enableVibration(false);
        notifications.createNotificationChannel(channel);

        // Reply alerts use high importance, which allows heads-up display.
        channel = new NotificationChannel(
                "reply_alerts",
                "AI 回复提醒",
                NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription(
                "切后台或查看其他会话时，回复完成或遇到余额不足、异常时提醒");
        notifications.createNotificationChannel(channel);

        channel = new NotificationChannel(
                "import_alerts",
                "历史导入提醒",
                NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription("官网历史或 ZIP 文件导入完成或需要继续同步时提醒");
        notifications.createNotificationChannel(channel);

        channel = new NotificationChannel(
                "service_alerts",
                "工单与充值提醒",
                NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription("客服回复工单或充值确认到账时提醒");
        notifications.createNotificationChannel(channel);
        channel = new NotificationChannel("app_updates",
                "应用更新", NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription("应用更新后台下载完成后的安装提醒");
        notifications.createNotificationChannel(channel);
    }

    public static PendingIntent buildContentIntent(
            final Context context,
            final PendingRequest request,
            final int requestCode
    ) {
        // SINGLE_TOP with CLEAR_TOP hands the intent to an existing activity instance instead of
        // stacking a new one.
        final Intent open = new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (request != null) {
            // request.owner must be a non-null String. An empty id sends only the route kind.
            final String targetId = (String) request.owner;
            open.putExtra(
                    "land.deepseek.extra.ROUTE_KIND", (String) request.entry);
            if (!targetId.isEmpty()) {
                open.putExtra(
                        "land.deepseek.extra.ROUTE_ID", targetId);
            }
        }
        // Each request code keeps its own PendingIntent. With FLAG_UPDATE_CURRENT, reusing a code
        // replaces the earlier extras.
        return PendingIntent.getActivity(
                context,
                requestCode,
                open,
                PendingIntent.FLAG_UPDATE_CURRENT
                        | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Posts one alert per tag. A later call with the same tag replaces the earlier notification,
     * because tag and id both match.
     */
    public static void showNotification(
            final MainActivity activity,
            final String type,
            final String sessionId,
            final String subjectLabel,
            final String summaryText,
            final PendingRequest request,
            final IconOption iconOption,
            final String replyBody,
            final String notifyKind,
            final boolean reply_inline
    ) {
        if (activity == null || !canPostNotifications(activity)) return;
        createNotificationChannels(activity);
        final NotificationManager notifications =
                activity.getSystemService(NotificationManager.class);
        if (notifications == null) return;

        // Tag, title and body are clamped to 120, 120 and 240 characters, with defaults. The tag
        // also seeds every request code and the shortcut id.
        final String notifyTag =
                ThemeUtils.clampText(120, sessionId, "alert");
        final String title = ThemeUtils.clampText(
                120, subjectLabel, "DeepSeek Land");
        final String body = ThemeUtils.clampText(
                240, summaryText, "查看详情");
        final boolean isSessionReply =
                "reply".equals(type);
        // Unknown or null types fall back to the reply channel. "ticket" and "billing" share
        // service_alerts, and "update" goes to app_updates.
        final String channel;
        if (isSessionReply) channel = "reply_alerts";
        else if ("import".equals(type)) channel = "import_alerts";
        else if ("ticket".equals(type) || "billing".equals(type)) {
            channel = "service_alerts";
        } else channel = "update".equals(type) ? "app_updates" : "reply_alerts";
        // Example: a tag hash of -123456 gives -123456 % 50000 = -23456, whose abs is 23456.
        // notifyId is then 24456 and the action codes run 24457 to 24461. The remainder keeps abs
        // away from Integer.MIN_VALUE.
        final int baseId = Math.abs(notifyTag.hashCode() % 50_000);
        final int notifyId = baseId + 1000;

        final long notificationTime = System.currentTimeMillis();
        // Only reply alerts load an avatar. A null bitmap leaves the plain big-text style.
        final Bitmap avatar = isSessionReply
                ? NotifyIcons.loadIcon(activity,
                iconOption, true)
                : null;
        // On the lock screen the public version replaces the title and body with a generic line.
        final Notification.Builder builder = new Notification.Builder(activity, channel)
                .setSmallIcon(R.drawable.ic_notify_whale)
                .setColor(accentColor)
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(body)
                .setContentIntent(buildContentIntent(activity, request, notifyId))
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setPublicVersion(new Notification.Builder(activity, channel)
                        .setSmallIcon(R.drawable.ic_notify_whale)
                        .setColor(accentColor)
                        .setContentTitle("DeepSeek Land")
                        .setContentText(isSessionReply ? "收到一条新回复" : "新提醒")
                        .setWhen(notificationTime)
                        .setShowWhen(true)
                        .build())
                .setWhen(notificationTime)
                .setShowWhen(true);

        if (avatar != null) {
            builder.setLargeIcon(avatar);
            // Person and the messaging style need Android 9 (P). The conversation is one message
            // from a partner keyed by the tag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                final Icon avatarIcon = Icon.createWithBitmap(avatar);
                final Person me =
                        PlatformApiHelper.setSelfName(PlatformApiHelper.newPersonBuilder()).build();
                final Person chatPartner = PlatformApiHelper.newPersonBuilder()
                        .setName(title)
                        .setIcon(avatarIcon)
                        .setKey("session:" + notifyTag)
                        .build();
                builder.setStyle(PlatformApiHelper.createMessagingStyle(me)
                        .addMessage(body, notificationTime, chatPartner));

                String shortcutId = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    try {
                        final ShortcutManager shortcuts =
                                activity.getSystemService(ShortcutManager.class);
                        if (shortcuts != null) {
                            // Built from the tag's hash in hex, so equal tags reuse and update one
                            // shortcut.
                            shortcutId = "chat_" + Integer.toHexString(notifyTag.hashCode());
                            final Intent target = new Intent(activity, MainActivity.class)
                                    .setAction(Intent.ACTION_VIEW)
                                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            if (request != null) {
                                target.putExtra("land.deepseek.extra.ROUTE_KIND",
                                        (String) request.entry);
                                if (!((String) request.owner).isEmpty()) target.putExtra(
                                        "land.deepseek.extra.ROUTE_ID", (String) request.owner);
                            }
                            shortcuts.pushDynamicShortcut(androidx.lifecycle.PlatformCalls.setLongLived(
                                    new ShortcutInfo.Builder(activity, shortcutId)
                                            .setShortLabel(title))
                                    .setPerson(chatPartner)
                                    .setIcon(avatarIcon)
                                    .setIntent(target)
                                    .build());
                            // The id is recorded only when new. A failure to record it still
                            // leaves the shortcut linked to the notification.
                            try {
                                final SharedPreferences stored =
                                        activity.getSharedPreferences("app-shortcuts", Context.MODE_PRIVATE);
                                final Set<String> known =
                                        new HashSet<>(stored.getStringSet("ids", Collections.emptySet()));
                                if (known.add(shortcutId)) stored.edit().putStringSet("ids", known).apply();
                            } catch (final RuntimeException ignored) {
                            }
                        }
                    } catch (final RuntimeException ignored) {
                        // Any failure while pushing clears the id, so the notification is not
                        // linked to the shortcut.
                        shortcutId = null;
                    }
                }
                if (shortcutId != null) builder.setShortcutId(shortcutId);
            } else {
                builder.setStyle(new Notification.BigTextStyle().bigText(body));
            }
        } else {
            builder.setStyle(new Notification.BigTextStyle().bigText(body));
        }

        // At most one set of actions is added: recharge for insufficient balance, retry for a
        // failed session, otherwise reply, read-aloud and copy for a session.
        if (isSessionReply) {
            if ("insufficient_balance".equals(notifyKind)) {
                final Intent billing = new Intent(activity, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                billing.putExtra("land.deepseek.extra.ROUTE_KIND", "recharge");
                final PendingIntent rechargeIntent = PendingIntent.getActivity(
                        activity, baseId + 1001,
                        billing, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                builder.addAction(new Notification.Action.Builder(
                        null, "去充值", rechargeIntent).build());
            } else if ("failed".equals(notifyKind)
                    && request != null && "session".equals((String) request.entry)) {
                // Only session requests get the retry action. The owner string is sent to the
                // service as the session id.
                final PendingIntent retry = buildTaskControlIntent(
                        activity, "retry-chat", (String) request.owner, notifyTag, baseId + 1002);
                builder.addAction(new Notification.Action.Builder(
                        null, "重试", retry).build());
            } else if (request != null && "session".equals((String) request.entry)) {
                final String sessionRef = (String) request.owner;
                final Intent reply = new Intent(activity, BackgroundTaskService.class);
                reply.setAction("land.deepseek.action.TASK_CONTROL");
                reply.putExtra("land.deepseek.extra.CONTROL_ACTION", "inline-reply");
                reply.putExtra("land.deepseek.extra.CONTROL_SESSION_ID", sessionRef);
                if (!notifyTag.isEmpty()) {
                    reply.putExtra("land.deepseek.extra.NOTIFY_TAG", notifyTag);
                }
                // The inline reply needs a mutable PendingIntent so RemoteInput can add its text.
                final PendingIntent replyIntent = PendingIntent.getService(
                        activity,
                        baseId + 1003,
                        reply,
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                                ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
                                : PendingIntent.FLAG_UPDATE_CURRENT);
                // Before Android 12 (S) no mutability flag is passed, since PendingIntents are
                // mutable by default there.
                final RemoteInput input =
                        new RemoteInput.Builder("land.deepseek.extra.INLINE_REPLY_TEXT").setLabel("继续追问…").build();
                final Notification.Action.Builder replyAction =
                        new Notification.Action.Builder(null, "回复", replyIntent).addRemoteInput(input);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    PlatformApiHelper.setReplySemanticAction(replyAction);
                }
                builder.addAction(replyAction.build());
                // reply_inline only decides whether the read-aloud action is added; the reply
                // action is added either way.
                if (reply_inline) {
                    final PendingIntent readAloud = buildTaskControlIntent(activity, "read-aloud", sessionRef, notifyTag, baseId + 1005);
                    builder.addAction(new Notification.Action.Builder(null, "朗读", readAloud).build());
                }
                final String assistantText = replyBody == null ? "" : replyBody.trim();
                if (!assistantText.isEmpty()) {
                    // The text is trimmed and cut to its first 4000 characters. An empty or null
                    // reply adds no copy action.
                    final String copyText = assistantText.length() > 4_000 ? assistantText.substring(0, 4_000) : assistantText;
                    final Intent copy = new Intent(activity, BackgroundTaskService.class);
                    copy.setAction("land.deepseek.action.TASK_CONTROL");
                    copy.putExtra("land.deepseek.extra.CONTROL_ACTION", "copy-text");
                    copy.putExtra("land.deepseek.extra.COPY_TEXT", copyText);
                    if (!notifyTag.isEmpty()) copy.putExtra("land.deepseek.extra.NOTIFY_TAG", notifyTag);
                    final PendingIntent copyPending = PendingIntent.getService(activity, baseId + 1004, copy, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    builder.addAction(new Notification.Action.Builder(null, "复制", copyPending).build());
                }
            }
        }

        // Recorded before notify; cancelNotification removes the tag again.
        activeTags.add(notifyTag);
        notifications.notify(notifyTag, 2_000, builder.build());
    }

    public static void removeReplyShortcut(
            final MainActivity activity,
            final String sessionId
    ) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R
                || !PendingRequest.isSafeSessionId(sessionId)) return;
        // Matches a shortcut pushed by showNotification only if that call's tag was exactly
        // "reply:" plus this id.
        final String id = "chat_" + Integer.toHexString(("reply:" + sessionId).hashCode());
        try {
            final ShortcutManager shortcuts = activity.getSystemService(
                    ShortcutManager.class);
            if (shortcuts != null) {
                final List<String> one = Collections.singletonList(id);
                // Removed from both the dynamic and the long-lived shortcuts, then dropped from
                // the recorded ids.
                shortcuts.removeDynamicShortcuts(one);
                shortcuts.removeLongLivedShortcuts(one);
            }
            final SharedPreferences stored = activity.getSharedPreferences("app-shortcuts", Context.MODE_PRIVATE);
            final Set<String> known = new HashSet<>(stored.getStringSet("ids", Collections.emptySet()));
            if (known.remove(id)) stored.edit().putStringSet("ids", known).apply();
        } catch (final RuntimeException ignored) {
        }
    }

    /**
     * Builds an immutable service intent for one control action. An empty or null session id or
     * tag is left out of the extras.
     */
    public static PendingIntent buildTaskControlIntent(
            final Context context,
            final String action,
            final String sessionId,
            final String notifyTag,
            final int requestCode
    ) {
        final Intent intent = new Intent(context, BackgroundTaskService.class);
        intent.setAction("land.deepseek.action.TASK_CONTROL");
        intent.putExtra("land.deepseek.extra.CONTROL_ACTION", action);
        if (sessionId != null && !sessionId.isEmpty()) {
            intent.putExtra("land.deepseek.extra.CONTROL_SESSION_ID", sessionId);
        }
        if (notifyTag != null && !notifyTag.isEmpty()) {
            intent.putExtra("land.deepseek.extra.NOTIFY_TAG", notifyTag);
        }
        return PendingIntent.getService(context,
                requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT
                        | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * FOREGROUND_SERVICE_IMMEDIATE shows a foreground-service notification at once instead of
     * after the platform's delay. Callers must ensure Android 12 (S) or later, as the method
     * exists only there.
     */
    public static void applyForegroundBehavior(Notification.Builder builder) {
        builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
    }

}
