package app.core;

import android.net.Uri;

import java.util.function.IntFunction;

import land.deepseek.app.MainActivity;

public final class UriArrayFactory implements IntFunction {
    public UriArrayFactory() {
    }

    @Override
    public final Object apply(int size) {
        String cachedScript = MainActivity.cachedNativeScript;
        return new Uri[size];
    }
}
