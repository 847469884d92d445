/*
 * Installs the diagnostic logger and creates notification channels when the app process starts,
 * before any activity or service is created.
 */
package land.deepseek.app;

import android.app.Application;

import app.core.NotificationHelper;
import app.core.DiagnosticLogger;

public final class LandApplication extends Application {
    @Override
    public final void onCreate() {
        super.onCreate();
        DiagnosticLogger.install(this);
        NotificationHelper.createNotificationChannels(this);
    }
}
