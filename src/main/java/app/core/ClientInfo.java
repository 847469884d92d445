/*
 * Immutable client description whose constructor converts and bounds its inputs.
 */
package app.core;

public final class ClientInfo {
    public final double timestampSeconds;
    public final String deviceName;
    public final String userAgent;
    public final String locale;

    public ClientInfo(long timestamp, String deviceName, String userAgent, String locale) {
        // Milliseconds become fractional seconds; for example, 1500 gives 1.5.
        this.timestampSeconds = (double) timestamp / 1000.0;
        // The device name and locale go through the identifier sanitizer with limits 32 and 16,
        // and the user agent through the message sanitizer with 160.
        this.deviceName = JsonUtils.sanitizeIdentifier(32, deviceName);
        this.userAgent = JsonUtils.sanitizeMessage(160, userAgent);
        this.locale = JsonUtils.sanitizeIdentifier(16, locale);
    }
}
