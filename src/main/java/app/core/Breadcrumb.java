/*
 * One breadcrumb: time, category, message and level; the constructor converts and bounds its
 * inputs.
 */
package app.core;

public final class Breadcrumb {
    public final double timestamp;
    public final String category;
    public final String message;
    public final String level;

    public Breadcrumb(long timestamp, String category, String message, String level) {
        // Milliseconds become fractional seconds; for example, 1500 gives 1.5.
        this.timestamp = (double) timestamp / 1000.0;
        // The category and level go through the identifier sanitizer with limits 32 and 16,
        // and the message through the message sanitizer with 160.
        this.category = LogSanitizer.sanitizeIdentifier(32, category);
        this.message = LogSanitizer.sanitizeMessage(160, message);
        this.level = LogSanitizer.sanitizeIdentifier(16, level);
    }
}
