/*
 * Value object for one update manifest: flags = versionCode, name = versionName, value = notes,
 * expiresAt = size in bytes, domain = sha256 hex, path = APK url. Equality compares all six
 * fields, hashCode mixes the same fields, and toString prints them with short labels.
 */
package app.core;

import java.util.Objects;

public final class CookieRecord {
    public final int flags;
    public final String name;
    public final String value;
    public final long expiresAt;
    public final String domain;
    public final String path;

    public CookieRecord(int flags, String name, String value, long expiresAt, String domain, String path) {
        this.flags = flags; this.name = name; this.value = value; this.expiresAt = expiresAt;
        this.domain = domain; this.path = path;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof CookieRecord) {
            CookieRecord other = (CookieRecord) obj;
            return this.flags == other.flags
                    && this.expiresAt == other.expiresAt
                    && Objects.equals(this.name, other.name)
                    && Objects.equals(this.value, other.value)
                    && Objects.equals(this.domain, other.domain)
                    && Objects.equals(this.path, other.path);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Folds the fields in the order flags, expiresAt, name, value, domain, path, multiplying
        // by 31 between steps. For example, flags 1 with expiresAt 0 and all strings null gives
        // 31^5 = 28629151.
        int hash = flags * 31;
        hash = (Long.hashCode(expiresAt) + hash) * 31;
        hash = (Objects.hashCode(name) + hash) * 31;
        hash = (Objects.hashCode(value) + hash) * 31;
        hash = (Objects.hashCode(domain) + hash) * 31;
        return Objects.hashCode(path) + hash;
    }

    @Override
    public final String toString() {
        // Values and labels pair by index; the label string is non-empty, so split yields six
        // labels, giving for example "CookieRecord[a=1, b=sid, c=x, d=0, e=host, f=/]".
        Object[] values = new Object[] {flags, name, value, expiresAt, domain, path};
        String[] labels;
        if ("a;b;c;d;e;f".length() == 0) {
            labels = new String[0];
        } else {
            labels = "a;b;c;d;e;f".split(";");
        }
        StringBuilder builder = new StringBuilder();
        builder.append(CookieRecord.class.getSimpleName());
        builder.append("[");
        for (int index = 0; index < labels.length; index++) {
            builder.append(labels[index]);
            builder.append("=");
            builder.append(values[index]);
            if (index != labels.length - 1) {
                builder.append(", ");
            }
        }
        return builder.append("]").toString();
    }

}
