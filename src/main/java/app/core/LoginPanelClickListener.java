/*
 * Handles clicks on the phone login panel by kind. Kind 0 copies the diagnostic launch id, 1
 * cancels the login, 2 resets and reloads sign-in, and any other kind re-probes the login status.
 */
package app.core;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

public final class LoginPanelClickListener implements View.OnClickListener {
    public final PhoneLoginDialog login;
    public final int kind;

    public LoginPanelClickListener(PhoneLoginDialog login, int kind) {
        this.kind = kind;
        this.login = login;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0 -> {
                PhoneLoginDialog dialog = login;
                DiagnosticLogger reporter = DiagnosticLogger.instance;
                // With no DiagnosticLogger instance or no clipboard service, the click does
                // nothing.
                if (reporter == null) return;
                ClipboardManager clipboard = (ClipboardManager) dialog.activity.getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard == null) return;
                clipboard.setPrimaryClip(ClipData.newPlainText("diagnostic_id", reporter.launchId));
                Toast.makeText(dialog.activity, "已复制诊断码", Toast.LENGTH_SHORT).show();
            }
            case 1 -> login.cancelLogin();
            case 2 -> {
                PhoneLoginDialog dialog = login;
                // The retry count and every progress flag are cleared before reloading, so the
                // next probe result counts as a fresh attempt. Resetting redirectedToSignIn
                // permits one more automatic redirect to sign-in.
                dialog.failedAttempts = 0;
                dialog.loadFailed = false;
                dialog.verifying = false;
                dialog.exportStarted = false;
                dialog.redirectedToSignIn = false;
                View refText = dialog.refText;
                if (refText != null) refText.setVisibility(View.GONE);
                dialog.showWebView();
                WebView webView = dialog.webView;
                if (webView != null) webView.loadUrl(dialog.signInUrl());
            }
            default -> {
                PhoneLoginDialog dialog = login;
                // The status text is set first; the probe's result callback later replaces it with
                // the page's reported state.
                dialog.setStatus("正在检查登录状态…");
                dialog.injectProbe();
            }
        }
    }
}
