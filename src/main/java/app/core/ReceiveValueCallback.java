/*
 * Receives the result of JavaScript evaluated in the WebView. It sends the app's task to the
 * background unless the result is the string "true" or the activity's WebView is gone.
 */
package app.core;

import android.webkit.ValueCallback;

import land.deepseek.app.MainActivity;

public final class ReceiveValueCallback implements ValueCallback {
  public final MainActivity activity;

  public ReceiveValueCallback(MainActivity mainActivity) {
    this.activity = mainActivity;
  }

  @Override
  public final void onReceiveValue(Object value) {
    String result = (String) value;
    MainActivity mainActivity = this.activity;
    if (mainActivity.webView == null || "true".equals(result)) {
      return;
    }
    mainActivity.moveTaskToBack(true);
  }
}
