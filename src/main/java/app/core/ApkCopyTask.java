package app.core;

/**
 * Two deferred jobs under one name, chosen by kind: 0 copies a finished export into the document
 * the user picked; 1 is the delayed check that terminates an unresponsive renderer.
 */
public final class ApkCopyTask implements Runnable {
    public final Object owner;
    public final Object first;
    public final Object second;
    public final int kind;

    public ApkCopyTask(Object owner, Object first, Object second, int kind) {
        this.owner = owner;
        this.first = first;
        this.second = second;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                // Runs on the exporter's executor: the temp file goes into the picked document,
                // then is deleted whether or not the copy worked; the toast is posted to main.
                DownloadExporter exporter = (DownloadExporter) owner;
                java.io.File temp = (java.io.File) first;
                String message = "文件已保存";
                try (java.io.InputStream in = new java.io.FileInputStream(temp);
                     java.io.OutputStream out = exporter.activity.getContentResolver()
                             .openOutputStream((android.net.Uri) second, "w")) {
                    if (out == null) throw new java.io.IOException();
                    byte[] buffer = new byte[32768];
                    for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
                } catch (Exception e) {
                    message = "文件保存失败，请重新导出";
                }
                temp.delete();
                exporter.activity.handler.post(new androidx.activity.DeferredTask(exporter, message, 4));
                return;
            }
            case 1: {
                // Posted 12 s after an unresponsive callback (owner is the watchdog, first the
                // WebView, second its renderer). A renderer that is still hung while the activity
                // is in front is terminated; onRenderProcessGone then rebuilds the page.
                land.deepseek.app.MainActivity activity = (land.deepseek.app.MainActivity) ((WebViewRenderWatchdog) owner).target;
                activity.pendingCheck = null;
                if (first == activity.webView && activity.pendingCheckActive && activity.resumed && !activity.isFinishing()) {
                    DiagnosticLogger logger = DiagnosticLogger.instance;
                    if (logger != null) logger.log("webview", "render_unresponsive_terminate", "warning");
                    try {
                        ((androidx.webkit.WebViewRenderProcess) second).terminate();
                    } catch (Throwable ignored) {
                    }
                }
                return;
            }
            default:
                break;
        }
    }
}
