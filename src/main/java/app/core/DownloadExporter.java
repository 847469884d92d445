/*
 * Receives a file from web content as a sequence of JSON messages and writes it to a temporary
 * file in the app cache's exports directory. A download-start message opens the file,
 * download-chunk messages append Base64 data, download-end checks the byte count and passes a
 * create-document Intent to intentSink, and download-cancel discards the transfer. The stream,
 * temp file, name, MIME type and byte counters are shared between these calls, so messages must
 * arrive in that order, one transfer at a time.
 */
package app.core;

import android.content.Intent;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import land.deepseek.app.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

public final class DownloadExporter implements AutoCloseable {
    public final MainActivity activity;
    public final ActionConsumer intentSink;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * 1 GiB, or 1073741824 bytes; the declared size must lie between 0 and this.
     */
    private static final long MAX_BYTES = 1024L * 1024 * 1024;

    public FileOutputStream output;
    public File tempFile;
    public String fileName;
    public String mimeType;
    public long expectedSize;
    public long bytesWritten;

    public DownloadExporter(MainActivity activity, ActionConsumer intentSink) {
        this.activity = activity;
        this.intentSink = intentSink;
        // Empties the exports directory, removing temp files left by an earlier instance; a null
        // listing skips the loop.
        File exports = new File(activity.getCacheDir(), "exports");
        if (!exports.exists()) exports.mkdirs();
        File[] leftovers = exports.listFiles();
        if (leftovers != null) {
            for (File leftover : leftovers) leftover.delete();
        }
    }

    /**
     * Returns early when no stream is open, so after download-end has closed the stream the temp
     * file is kept here; close deletes it separately.
     */
    public final void discardDownload() {
        if (output == null) return;
        try { output.close(); } catch (IOException ignored) {}
        output = null;
        if (tempFile != null) tempFile.delete();
        tempFile = null;
    }

    public final void handleMessage(JSONObject msg) throws IOException, JSONException {
        String type = msg.getString("type");
        switch (type) {
            case "download-start":
                // tempFile is still set after download-end, so a new transfer is refused until the
                // earlier one is cancelled or the exporter is closed.
                if (tempFile != null) {
                    throw new IOException("请先完成上一个文件的保存");
                }
                expectedSize = msg.getLong("size");
                if (expectedSize < 0 || expectedSize > MAX_BYTES) {
                    throw new IOException("文件过大，请使用浏览器导出（上限 1 GB）");
                }
                // Backslashes, slashes and control characters become underscores, so "a/b.txt"
                // turns into "a_b.txt"; keeping the last 180 characters preserves the extension.
                fileName = msg.optString("name", "app-download")
                        .replaceAll("[\\\\/\\p{Cntrl}]", "_");
                if (fileName.trim().isEmpty()) fileName = "app-download";
                if (fileName.length() > 180) fileName = fileName.substring(fileName.length() - 180);
                mimeType = msg.optString("mime");
                if (!mimeType.matches("[\\w.+-]+/[\\w.+-]+")) mimeType = "application/octet-stream";
                File exports = new File(activity.getCacheDir(), "exports");
                tempFile = File.createTempFile("export-", ".tmp", exports);
                output = new FileOutputStream(tempFile);
                bytesWritten = 0;
                break;
            case "download-chunk":
                if (output == null) throw new IOException("文件传输未开始");
                String data = msg.getString("data");
                if (data.length() > 65536) throw new IOException("文件片段过大");
                byte[] chunk = Base64.decode(data, Base64.NO_WRAP);
                // Checked before writing, so the file never grows past the size announced in
                // download-start.
                if (bytesWritten + chunk.length > expectedSize) {
                    throw new IOException("文件大小不匹配");
                }
                output.write(chunk);
                bytesWritten += chunk.length;
                break;
            case "download-end":
                if (output == null || bytesWritten != expectedSize) {
                    throw new IOException("文件传输不完整，请重新导出");
                }
                output.close();
                output = null;
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType(mimeType)
                        .putExtra(Intent.EXTRA_TITLE, fileName);
                intentSink.accept(intent);
                break;
            case "download-cancel":
                discardDownload();
                break;
            default:
                throw new IOException("未知文件操作");
        }
    }

    @Override
    public final void close() {
        discardDownload();
        if (tempFile != null) tempFile.delete();
        tempFile = null;
        executor.shutdown();
    }

}
