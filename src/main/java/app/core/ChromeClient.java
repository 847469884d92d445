package app.core;

import android.Manifest;
import android.app.Dialog;
import android.net.Uri;
import android.os.Message;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.util.Arrays;

import core.PopupChromeClient;
import land.deepseek.app.MainActivity;

/**
 * Kind 0 serves the main page (target is a MainActivity): its file chooser, its microphone
 * request and its popup windows. Any other kind serves the phone-login window (target is a
 * PhoneLoginDialog) and only shows the page's load progress.
 */
public final class ChromeClient extends WebChromeClient {
    public final int kind;
    public final Object target;

    public ChromeClient(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * A chooser still open is answered with null before the new one is stored; the picked files
     * come back through ActivityEventHandler kind 1, which keeps only content: URIs.
     */
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback, FileChooserParams params) {
        if (kind != 0) return super.onShowFileChooser(webView, callback, params);
        MainActivity activity = (MainActivity) target;
        if (activity.fileChooserCallback != null) activity.fileChooserCallback.onReceiveValue(null);
        activity.fileChooserCallback = callback;
        try {
            activity.fileChooserLauncher.launch(params.createIntent());
            return true;
        } catch (RuntimeException e) {
            activity.fileChooserCallback = null;
            return false;
        }
    }

    /**
     * Only microphone requests from the chat origin go on to the RECORD_AUDIO prompt (answered in
     * ActivityEventHandler kind 2); every other request is denied. An older pending request is
     * denied first, so each is answered once.
     */
    @Override
    public void onPermissionRequest(PermissionRequest request) {
        if (kind != 0) {
            super.onPermissionRequest(request);
            return;
        }
        MainActivity activity = (MainActivity) target;
        if (!Arrays.asList(request.getResources()).contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
                || request.getOrigin() == null || !MainActivity.isChatUri(request.getOrigin())) {
            request.deny();
            return;
        }
        if (activity.permissionRequest != null) activity.permissionRequest.deny();
        activity.permissionRequest = request;
        activity.microphonePermissionLauncher.launch(Manifest.permission.RECORD_AUDIO);
    }

    /**
     * Opens the new window in a dialog holding a close button and a child WebView. The page's
     * window.close() and a download also close it; dismissing destroys the child WebView.
     */
    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        if (kind != 0) return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
        MainActivity activity = (MainActivity) target;
        if (activity.isFinishing() || activity.isDestroyed()) return false;
        android.view.ContextThemeWrapper themed = ThemeUtils.themedContext(activity);
        WebView child = WebViewHelper.createWebView(themed, "popup");
        if (child == null) return false;
        MainActivity.dismissDialog(activity.dialog);
        Dialog dialog = new Dialog(activity, android.R.style.Theme_DeviceDefault_NoActionBar);
        WebSettings settings = child.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        child.setWebViewClient(new WebViewClient());
        child.setWebChromeClient(new PopupChromeClient(activity, dialog));
        child.setDownloadListener(new DownloadStarter(activity, dialog));
        LinearLayout root = new LinearLayout(themed);
        root.setOrientation(LinearLayout.VERTICAL);
        Button close = new Button(root.getContext());
        close.setText("关闭");
        close.setOnClickListener(new ActionClickListener(3, dialog));
        root.addView(close, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(child, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        dialog.setContentView(root);
        dialog.setOnDismissListener(new DismissListener(dialog, child, activity, new boolean[1]));
        activity.dialog = dialog;
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ((WebView.WebViewTransport) resultMsg.obj).setWebView(child);
        resultMsg.sendToTarget();
        return true;
    }

    @Override
    public void onProgressChanged(WebView view, int progress) {
        if (kind == 0) {
            super.onProgressChanged(view, progress);
            return;
        }
        ProgressBar bar = ((PhoneLoginDialog) target).progressBar;
        if (bar == null) return;
        bar.setProgress(progress);
        if (progress >= 100) bar.setVisibility(android.view.View.INVISIBLE);
    }
}
