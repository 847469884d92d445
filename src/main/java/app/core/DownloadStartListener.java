/*
 * Turns each WebView download start into a saveFile call on the activity, with the file name
 * guessed from the URL, the content disposition and the MIME type.
 */
package app.core;

import android.webkit.DownloadListener;
import android.webkit.URLUtil;

import land.deepseek.app.MainActivity;

public final class DownloadStartListener implements DownloadListener {
    public final MainActivity activity;

    public DownloadStartListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        MainActivity mainActivity = this.activity;
        mainActivity.saveFile(url, URLUtil.guessFileName(url, contentDisposition, mimeType));
    }
}
