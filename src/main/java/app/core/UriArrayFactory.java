/*
 * Array constructor for Uri that lets a stream's toArray produce a Uri[] of the requested size.
 */
package app.core;

import android.net.Uri;

import java.util.function.IntFunction;

public final class UriArrayFactory implements IntFunction {
    public UriArrayFactory() {
    }

    @Override
    public final Object apply(int size) {
        return new Uri[size];
    }
}
