/*
 * Predicate that accepts only non-null Uri objects whose scheme is exactly "content"; input that
 * is not a Uri throws ClassCastException.
 */
package app.core;

import android.net.Uri;

import java.util.function.Predicate;

public final class ContentUriFilter implements Predicate {
    public ContentUriFilter() {
    }

    @Override
    public final boolean test(Object uri) {
        return uri != null && "content".equals(((Uri) uri).getScheme());
    }
}
