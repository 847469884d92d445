package app.core;

import android.app.Notification;

public abstract class NotificationHelper {
    /**
     * The foreground-service notification is shown immediately instead of possibly delayed.
     */
    public static void applyForegroundBehavior(Notification.Builder builder) {
        builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
    }
}
