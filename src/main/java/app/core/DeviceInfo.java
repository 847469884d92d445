/*
 * Immutable snapshot of app and device details in which every string field passes through
 * LogSanitizer, so only whitelisted characters up to a fixed length remain. Build values and the
 * app version are set by field initialisers, and the rest come from constructor arguments. Null or
 * empty inputs become empty strings.
 */
package app.core;

import android.os.Build;

public final class DeviceInfo {
    public final String release;
    public final String dist;
    public final String environment;
    /**
     * Identifier sanitising keeps digits, letters, dots and dashes, so this version literal passes
     * unchanged within the 48-character cap.
     */
    public final String appVersion = LogSanitizer.sanitizeIdentifier(48, "1.0.10-beta.23");
    public final int buildNumber = 23;
    public final String channel;
    public final int apiLevel;
    public final String osRelease = LogSanitizer.sanitizeIdentifier(32, Build.VERSION.RELEASE);
    /**
     * Brand and model use sanitizeToken, which keeps spaces and '/' and caps the result at 48
     * characters, unlike the identifier form.
     */
    public final String deviceBrand = LogSanitizer.sanitizeToken(Build.BRAND);
    public final String deviceModel = LogSanitizer.sanitizeToken(Build.MODEL);
    public final String webviewVersion;
    public final boolean softwareRender;
    public final String bridgeMode;
    public final String launchId;
    public final String webBundle;
    public final String userId;
    public final String webviewPackage;
    public final Boolean multiProcess;

    public DeviceInfo(String release, String dist, String environment, String channel, int apiLevel, String webviewVersion, boolean softwareRender, String bridgeMode, String launchId, String webBundle, String webviewPackage, Boolean multiProcess) {
        this.release = LogSanitizer.sanitizeIdentifier(96, release);
        this.dist = LogSanitizer.sanitizeIdentifier(32, dist);
        this.environment = LogSanitizer.sanitizeIdentifier(32, environment);
        this.channel = LogSanitizer.sanitizeIdentifier(48, channel);
        this.apiLevel = apiLevel;
        this.webviewVersion = LogSanitizer.sanitizeIdentifier(48, webviewVersion);
        this.softwareRender = softwareRender;
        this.bridgeMode = LogSanitizer.sanitizeIdentifier(16, bridgeMode);
        this.launchId = LogSanitizer.sanitizeIdentifier(64, launchId);
        this.webBundle = LogSanitizer.sanitizeIdentifier(64, webBundle);
        // `userId` comes from a fixed literal, not from a constructor argument.
        this.userId = LogSanitizer.sanitizeIdentifier(64, "00000000-0000-0000-0000-000000000000");
        this.webviewPackage = LogSanitizer.sanitizeIdentifier(80, webviewPackage);
        // `multiProcess` is a boxed Boolean, so null stays a distinct third state.
        this.multiProcess = multiProcess;
    }
}
