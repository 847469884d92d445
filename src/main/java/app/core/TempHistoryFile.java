/*
 * Holds a size-capped scratch file for history data: openWriter truncates it and returns a UTF-8
 * writer whose bytes pass through LimitedOutputStream, which enforces limit.
 */
package app.core;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class TempHistoryFile implements AutoCloseable {
    public final RandomAccessFile file;
    public final int limit;

    public TempHistoryFile(File directory, int limit) throws IOException {
        File tempFile = File.createTempFile("land-history-", ".tmp", directory);
        file = new RandomAccessFile(tempFile, "rw");
        try {
            // The path is deleted right after opening so no named file lingers, while the open
            // RandomAccessFile keeps the data usable until close; on failure the file is closed
            // before rethrowing.
            Files.delete(tempFile.toPath());
        } catch (IOException error) {
            file.close();
            throw error;
        }
        this.limit = limit;
    }

    public final BufferedWriter openWriter() throws IOException {
        file.setLength(0L);
        return new BufferedWriter(
            new OutputStreamWriter(new LimitedOutputStream(this), StandardCharsets.UTF_8),
            8192);
    }

    @Override
    public final void close() throws IOException {
        file.close();
    }

}
