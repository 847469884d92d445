/*
 * Wraps an import stream to count bytes read, fail once more than 128 MiB have been read, abort
 * when the bridge's generation no longer matches, and post progress to the main thread at most
 * every 2 s.
 */
package app.core;

import android.os.SystemClock;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.function.Consumer;

public final class ProgressInputStream extends FilterInputStream {
    public final ProgressState state;
    public long bytesRead;

    public ProgressInputStream(InputStream in, ProgressState state) {
        super(in);
        this.state = state;
    }

    @Override
    public final int read(byte[] b, int off, int len) throws IOException {
        final int read = super.read(b, off, len);
        if (read > 0) {
            bytesRead += read;
            // 128 MiB read limit per conversation.
            if (bytesRead > 134217728L) {
                throw new HistoryLimitException("此对话超过单次读取上限，请先导入其他对话。");
            }
            final ProgressState currentState = state;
            final ChatBridge bridge = currentState.bridge;
            final int currentGeneration = currentState.generation;
            final boolean shouldReport = currentState.report;
            final long[] lastReportHolder = currentState.lastReport;
            final Consumer<String> callback = currentState.callback;
            final String loadingId = currentState.id;
            // Any change of bridge.generation since the state was created ends the read with an
            // IOException.
            if (currentGeneration != bridge.generation) {
                throw new IOException("cancelled");
            }
            final long now = SystemClock.elapsedRealtime();
            // lastReport is a shared one-element array, so streams using the same state share the
            // throttle. Example: reads 0.5 s and 1.9 s after a report post nothing; one at 2.1 s
            // posts the running total.
            if (shouldReport && now - lastReportHolder[0] >= 2000L) {
                lastReportHolder[0] = now;
                bridge.mainHandler.post(new ProgressNotifier(bridge, currentGeneration, callback, loadingId, bytesRead));
            }
        }
        return read;
    }
}
