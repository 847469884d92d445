/*
 * Value object for one update manifest: version code and name, release notes, size in bytes,
 * sha256 hex and APK url. Equality compares all six fields, hashCode mixes the same fields, and
 * toString prints them with short labels.
 */
package app.core;

import java.util.Objects;

public final class UpdateInfo {
    public final int versionCode;
    public final String versionName;
    public final String notes;
    public final long size;
    public final String sha256;
    public final String url;

    public UpdateInfo(int versionCode, String versionName, String notes, long size, String sha256, String url) {
        this.versionCode = versionCode; this.versionName = versionName; this.notes = notes; this.size = size;
        this.sha256 = sha256; this.url = url;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof UpdateInfo) {
            UpdateInfo other = (UpdateInfo) obj;
            return this.versionCode == other.versionCode
                    && this.size == other.size
                    && Objects.equals(this.versionName, other.versionName)
                    && Objects.equals(this.notes, other.notes)
                    && Objects.equals(this.sha256, other.sha256)
                    && Objects.equals(this.url, other.url);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Folds the fields in the order versionCode, size, versionName, notes, sha256, url,
        // multiplying by 31 between steps. For example, versionCode 1 with size 0 and all strings
        // null gives 31^5 = 28629151.
        int hash = versionCode * 31;
        hash = (Long.hashCode(size) + hash) * 31;
        hash = (Objects.hashCode(versionName) + hash) * 31;
        hash = (Objects.hashCode(notes) + hash) * 31;
        hash = (Objects.hashCode(sha256) + hash) * 31;
        return Objects.hashCode(url) + hash;
    }

    @Override
    public final String toString() {
        // Values and labels pair by index, giving for example
        // "UpdateInfo[a=2, b=1.1, c=notes, d=0, e=ab12, f=https://host/app.apk]".
        Object[] values = new Object[] {versionCode, versionName, notes, size, sha256, url};
        String[] labels = "a;b;c;d;e;f".split(";");
        StringBuilder builder = new StringBuilder();
        builder.append(UpdateInfo.class.getSimpleName());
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
