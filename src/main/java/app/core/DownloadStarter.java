/*
 * WebView download listener that saves the file at the requested URL under a name guessed from the
 * URL, the Content-Disposition value and the MIME type, then dismisses the dialog it was built
 * with. The user agent and the content length are ignored.
 */
package app.core;

import android.app.Dialog;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;

import land.deepseek.app.MainActivity;

public final class DownloadStarter implements DownloadListener {
    public final MainActivity activity;
    public final Dialog dialog;

    public DownloadStarter(MainActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void onDownloadStart(String url, String ua, String disposition, String mime, long length) {
        MainActivity activity = this.activity;
        Dialog dialog = this.dialog;
        activity.saveFile(url, URLUtil.guessFileName(url, disposition, mime));
        MainActivity.dismissDialog(dialog);
    }
}
