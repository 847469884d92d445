/*
 * Delivers a native action to the web page in the main activity, or cancels an update. For
 * "cancel-update" it sets the update manager's cancel flag and posts an update task. Any other
 * action is encoded by PendingRequest.buildBridgeMessage and evaluated in the WebView, but only
 * while the activity is alive and the loaded URL passes the beta check.
 */
package app.core;

import android.net.Uri;
import android.os.Handler;

import land.deepseek.app.BackgroundTaskService;
import land.deepseek.app.MainActivity;

public final class NativeActionRunner implements Runnable {
    public final ActivityEventHandler activityRef;
    public final String action;
    public final String argument;
    public final String extra;

    public NativeActionRunner(ActivityEventHandler activityRef, String action, String argument, String extra) {
        this.activityRef = activityRef;
        this.action = action;
        this.argument = argument;
        this.extra = extra;
    }

    @Override
    public final void run() {
        ActivityEventHandler activityRef = this.activityRef;
        String action = this.action;
        String argument = this.argument;
        String extra = this.extra;
        Handler handler = BackgroundTaskService.mainHandler;
        if (argument == null) {
            argument = "";
        }
        MainActivity mainActivity = (MainActivity) activityRef.owner;
        if (!"cancel-update".equals(action)) {
            String message = PendingRequest.buildBridgeMessage(action, argument, extra);
            if (message != null && mainActivity.webView != null) {
                if (!(mainActivity.isDestroyed() || mainActivity.isFinishing())) {
                    String currentUrl = mainActivity.webView.getUrl();
                    if (currentUrl != null && MainActivity.isBetaUri(Uri.parse(currentUrl))) {
                        // These four actions need a running page, so a paused WebView is resumed
                        // first and the paused flag is cleared.
                        if (("inline-reply".equals(action) || "retry-chat".equals(action) || "read-aloud".equals(action) || "resume-tts".equals(action)) && mainActivity.webViewPaused) {
                            mainActivity.webView.onResume();
                            mainActivity.webViewPaused = false;
                        }
                        // If the page has registered its handler, the message is delivered now;
                        // otherwise it is parked in a global for the page to pick up. Script
                        // errors are swallowed.
                        mainActivity.webView.evaluateJavascript("(function(){try{if(typeof window.__landNativeAction==='function')window.__landNativeAction(" + message + ");else window.__landPendingAction=" + message + ";}catch(e){}})()", null);
                    }
                }
            }
        } else if (mainActivity.updateManager != null) {
            mainActivity.updateManager.cancelFlag.set(true);
            mainActivity.updateManager.postToMain(new UpdateTaskRunner(mainActivity.updateManager, 1));
        }
    }
}
