/*
 * On each get, returns the result of WebViewHelper.createWebView for the activity's themed context
 * with the "phone_login" tag.
 */
package app.core;

import java.util.function.Supplier;

import land.deepseek.app.MainActivity;

public final class PhoneLoginSupplier implements Supplier {
    public final MainActivity activity;

    public PhoneLoginSupplier(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final Object get() {
        return WebViewHelper.createWebView(ThemeUtils.themedContext(this.activity), "phone_login");
    }
}
