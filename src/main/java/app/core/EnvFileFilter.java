/*
 * Filename filter that accepts names ending in ".env"; both branches of the kind switch run the
 * same test, so kind never changes the result.
 */
package app.core;

import java.io.File;
import java.io.FilenameFilter;

public final class EnvFileFilter implements FilenameFilter {
    public final int kind;

    public EnvFileFilter(int kind) {
        this.kind = kind;
    }

    @Override
    public final boolean accept(File dir, String name) {
        switch (this.kind) {
            case 0:
                return name.endsWith(".env");
            default:
                return name.endsWith(".env");
        }
    }
}
