package app.core;

import android.os.Build;

/**
 * Every string field goes through the sanitizer, so each one is capped at its stated length and
 * keeps only identifier characters. Null or empty input becomes "".
 */
public final class DeviceInfo {
    public final String clientId;
    public final String osVersion;
    public final String sessionId;
    public final String appVersion = LogSanitizer.sanitizeIdentifier(48, "1.0.10-beta.23");
    public final int buildNumber = 23;
    public final String channel;
    public final int sequence;
    public final String osRelease = LogSanitizer.sanitizeIdentifier(32, Build.VERSION.RELEASE);
    /**
     * Brand and model use the token rules instead, which keep spaces and slashes and cap at 48
     * characters.
     */
    public final String deviceBrand = LogSanitizer.sanitizeToken(Build.BRAND);
    public final String deviceModel = LogSanitizer.sanitizeToken(Build.MODEL);
    public final String locale;
    public final boolean debugEnabled;
    public final String platform;
    public final String installId;
    public final String packageName;
    public final String appKey;
    public final String deviceToken;
    public final Boolean optIn;

    public DeviceInfo(String clientId, String osVersion, String sessionId, String channel, int sequence, String locale, boolean debugEnabled, String platform, String installId, String packageName, String deviceToken, Boolean optIn) {
        this.clientId = LogSanitizer.sanitizeIdentifier(96, clientId);
        this.osVersion = LogSanitizer.sanitizeIdentifier(32, osVersion);
        this.sessionId = LogSanitizer.sanitizeIdentifier(32, sessionId);
        this.channel = LogSanitizer.sanitizeIdentifier(48, channel);
        this.sequence = sequence;
        this.locale = LogSanitizer.sanitizeIdentifier(48, locale);
        this.debugEnabled = debugEnabled;
        this.platform = LogSanitizer.sanitizeIdentifier(16, platform);
        this.installId = LogSanitizer.sanitizeIdentifier(64, installId);
        this.packageName = LogSanitizer.sanitizeIdentifier(64, packageName);
        // `appKey` comes from a fixed literal, not from a constructor argument.
        this.appKey = LogSanitizer.sanitizeIdentifier(64, "00000000-0000-0000-0000-000000000000");
        this.deviceToken = LogSanitizer.sanitizeIdentifier(80, deviceToken);
        // `optIn` is a boxed Boolean, so null stays a distinct third state.
        this.optIn = optIn;
    }
}
