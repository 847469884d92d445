/*
 * Counts the bytes that the UTF-8 writer from TempHistoryFile.openWriter emits and passes them on
 * to the shared RandomAccessFile.
 */
package app.core;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Forwards writes to history.file and throws HistoryLimitException once the total would pass
 * history.limit.
 */
public final class LimitedOutputStream extends OutputStream {
    public final TempHistoryFile history;
    public long bytesWritten;

    public LimitedOutputStream(TempHistoryFile history) {
        this.history = history;
    }

    @Override
    public final void write(int value) throws IOException {
        bytesWritten++;
        if (bytesWritten > history.limit) {
            throw new HistoryLimitException("此对话超过单次读取上限，请先导入其他对话。");
        }
        history.file.write(value);
    }

    @Override
    public final void write(byte[] bytes, int offset, int length) throws IOException {
        // The count is raised before the check, so a write that crosses the limit is rejected
        // whole; with limit 10 and 8 bytes written, a 3-byte write reaches 11 and throws before
        // anything is written.
        bytesWritten += length;
        if (bytesWritten > history.limit) {
            throw new HistoryLimitException("此对话超过单次读取上限，请先导入其他对话。");
        }
        history.file.write(bytes, offset, length);
    }
}
