package app.core;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

/**
 * Kind 0 copies the diagnostic id, 1 cancels, 2 resets and reloads sign-in, and any other kind
 * runs a manual check.
 */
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
                PhoneLoginDialog this$ = login;
                DiagnosticLogger reporter = DiagnosticLogger.instance;
                // Nothing is copied without a reporter or a clipboard service.
                if (reporter == null) return;
                ClipboardManager clipboard = (ClipboardManager) this$.activity.getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard == null) return;
                clipboard.setPrimaryClip(ClipData.newPlainText("diagnostic_id", reporter.launchId));
                // 0 is Toast.LENGTH_SHORT.
                Toast.makeText(this$.activity, "已复制诊断码", Toast.LENGTH_SHORT).show();
            }
            case 1 -> login.cancelLogin();
            case 2 -> {
                PhoneLoginDialog this$ = login;
                // All per-attempt state is reset before reloading, so the failure count and the
                // one-time redirect guard start fresh.
                this$.failedAttempts = 0;
                this$.loadFailed = false;
                this$.verifying = false;
                this$.exportStarted = false;
                this$.redirectedToSignIn = false;
                View refText = this$.refText;
                if (refText != null) refText.setVisibility(View.GONE);
                this$.showWebView();
                WebView webView = this$.webView;
                if (webView != null) webView.loadUrl(this$.signInUrl());
            }
            default -> {
                PhoneLoginDialog this$ = login;
                this$.setStatus("正在检查登录状态…");
                // A manual check injects the probe immediately, without the 2000 ms gap used for
                // automatic re-probes.
                this$.injectProbe();
            }
        }
    }
}
