/*
 * Static helpers that scrub text before it is logged or reported and build compact JSON by hand.
 * Free text is collapsed to single spaces, stripped of query strings, masked for emails, phone
 * numbers, credentials and long hex ids, and then cut to length. Paths, tokens and identifiers are
 * filtered to whitelisted characters under length caps. The append helpers share a one-element
 * boolean array across calls so that each field after the first gets a leading comma, and quote
 * escapes a string into a JSON literal.
 */
package app.core;

import java.util.regex.Pattern;

public abstract class LogSanitizer {
    public static final Pattern emailPattern = Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}");
    public static final Pattern phonePattern = Pattern.compile("(?:\\+?86[-\\s]?)?1[3-9]\\d{9}");
    public static final Pattern secretPattern = Pattern.compile("(?i)\\b(?:bearer|token|cookie|session|sk-[a-z0-9_-]+)[=:\\s]*[^\\s,;]{6,}");
    public static final Pattern hexIdPattern = Pattern.compile("\\b[A-Fa-f0-9]{24,}\\b");
    public static final Pattern queryPattern = Pattern.compile("\\?[^\\s#]*");
    public static final Pattern pathIdPattern = Pattern.compile("/[A-Za-z0-9_-]{20,}");

    public static String sanitizeMessage(int maxLength, String message) {
        if (message != null && !message.isEmpty() && maxLength > 0) {
            StringBuilder clean = new StringBuilder(Math.min(message.length(), maxLength * 2));
            boolean spaceReady = false;
            for (int i = 0; i < message.length(); i++) {
                char ch = message.charAt(i);
                // Control characters, DEL, tab and space all count as whitespace, and each run of
                // them collapses to one space; for example "a\t\n b" becomes "a b".
                if (ch < ' ' || ch == '\u007f' || ch == '\t' || ch == ' ') {
                    if (!spaceReady) {
                        clean.append(' ');
                        spaceReady = true;
                    }
                } else {
                    clean.append(ch);
                    spaceReady = false;
                }
            }
            // Query strings are removed first so that tokens inside URLs vanish whole. The masks
            // then run in a fixed order, and since emails are replaced before phones, digits
            // inside an address are never tagged as a phone.
            String value = queryPattern.matcher(clean.toString().trim()).replaceAll("");
            value = emailPattern.matcher(value).replaceAll("[email]");
            value = phonePattern.matcher(value).replaceAll("[phone]");
            value = secretPattern.matcher(value).replaceAll("[redacted]");
            value = hexIdPattern.matcher(value).replaceAll("[id]");
            // The length cap applies after masking, so a placeholder may be cut mid-word; trim
            // drops a trailing space left by the cut.
            if (value.length() > maxLength) {
                value = value.substring(0, maxLength).trim();
            }
            return value;
        }
        return "";
    }

    /**
     * Reduces a URL path to a loggable route template. The query and fragment are cut at whichever
     * of '?' or '#' comes first, input that isn't absolute yields "", segments of 20 or more id
     * characters become "/:id", and only safe characters are kept, up to 80.
     */
    public static String normalizePath(String path) {
        if (path != null && !path.isEmpty()) {
            int cut = path.length();
            int question = path.indexOf('?');
            int hash = path.indexOf('#');
            // For "/a#x?y" the hash at index 2 comes before the question mark at 4, so cut is 2
            // and the value is "/a".
            if (question >= 0 && question < cut) {
                cut = question;
            }
            if (hash >= 0 && hash < cut) {
                cut = hash;
            }
            String value = path.substring(0, cut).trim();
            if (!value.startsWith("/")) {
                return "";
            }
            value = pathIdPattern.matcher(value).replaceAll("/:id");
            StringBuilder clean = new StringBuilder(Math.min(value.length(), 80));
            for (int i = 0; i < value.length() && clean.length() < 80; i++) {
                char ch = value.charAt(i);
                if ((ch < 'a' || ch > 'z') && ((ch < 'A' || ch > 'Z') && ((ch < '0' || ch > '9') && ch != '/' && ch != '-' && ch != '_' && ch != '.' && ch != ':'))) {
                    continue;
                } else {
                    clean.append(ch);
                }
            }
            return clean.toString();
        }
        return "";
    }

    /**
     * Trims, keeps letters, digits, space and . _ - : + / up to 48 characters, then trims again
     * because dropped characters can leave spaces at the edges, as when "é X" becomes " X" and
     * then "X".
     */
    public static String sanitizeToken(String token) {
        if (token != null && !token.isEmpty()) {
            String value = token.trim();
            StringBuilder clean = new StringBuilder(Math.min(value.length(), 48));
            for (int i = 0; i < value.length() && clean.length() < 48; i++) {
                char ch = value.charAt(i);
                if ((ch >= 'a' && ch <= 'z') || ((ch >= 'A' && ch <= 'Z') || ((ch >= '0' && ch <= '9') || ch == ' ' || ch == '.' || ch == '_' || ch == '-' || ch == ':' || ch == '+' || ch == '/'))) {
                    clean.append(ch);
                }
            }
            return clean.toString().trim();
        }
        return "";
    }

    /**
     * Works like sanitizeToken but drops spaces and '/', allows '@' and takes a cap from the
     * caller; null, empty input or a non-positive cap gives "".
     */
    public static String sanitizeIdentifier(int maxLength, String value) {
        if (value != null && !value.isEmpty() && maxLength > 0) {
            String clean = value.trim();
            StringBuilder result = new StringBuilder(Math.min(clean.length(), maxLength));
            for (int i = 0; i < clean.length() && result.length() < maxLength; i++) {
                char ch = clean.charAt(i);
                if ((ch >= 'a' && ch <= 'z') || ((ch >= 'A' && ch <= 'Z') || ((ch >= '0' && ch <= '9') || ch == '.' || ch == '_' || ch == '-' || ch == ':' || ch == '+' || ch == '@'))) {
                    result.append(ch);
                }
            }
            return result.toString();
        }
        return "";
    }

    /**
     * Skips null or empty values entirely and leaves hasField unchanged, so the comma logic stays
     * right.
     */
    public static void appendStringIfPresent(StringBuilder json, boolean[] hasField, String name, String value) {
        if (value != null && !value.isEmpty()) {
            if (hasField[0]) {
                json.append(',');
            }
            hasField[0] = true;
            json.append(quote(name)).append(':').append(quote(value));
        }
    }

    public static void appendLong(StringBuilder json, boolean[] hasField, String name, long value) {
        if (hasField[0]) {
            json.append(',');
        }
        hasField[0] = true;
        json.append(quote(name)).append(':').append(value);
    }

    /**
     * Writes the value unquoted, so the caller must pass text that is already valid JSON, such as
     * a number or an object.
     */
    public static void appendRawIfPresent(StringBuilder json, boolean[] hasField, String name, String value) {
        if (value != null && !value.isEmpty()) {
            if (hasField[0]) {
                json.append(',');
            }
            hasField[0] = true;
            json.append(quote(name)).append(':').append(value);
        }
    }

    public static void appendBoolean(StringBuilder json, boolean[] hasField, String name, boolean value) {
        if (hasField[0]) {
            json.append(',');
        }
        hasField[0] = true;
        json.append(quote(name)).append(':').append(value ? "true" : "false");
    }

    public static String quote(String value) {
        if (value == null) {
            return "null";
        }
        StringBuilder quoted = new StringBuilder(value.length() + 2);
        quoted.append('"');
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (ch != '\f') {
                if (ch != '\r') {
                    if (ch != '\"') {
                        if (ch != '\\') {
                            switch (ch) {
                                case '\b':
                                    quoted.append("\\b");
                                    break;
                                case '\t':
                                    quoted.append("\\t");
                                    break;
                                case '\n':
                                    quoted.append("\\n");
                                    break;
                                default:
                                    if (ch >= ' ') {
                                        quoted.append(ch);
                                        break;
                                    }
                                    quoted.append(String.format("\\u%04x", (int) ch));
                                    break;
                            }
                        } else {
                            quoted.append("\\\\");
                        }
                    } else {
                        quoted.append("\\\"");
                    }
                } else {
                    quoted.append("\\r");
                }
            } else {
                quoted.append("\\f");
            }
        }
        quoted.append('"');
        return quoted.toString();
    }
}
