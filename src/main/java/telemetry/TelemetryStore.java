package telemetry;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import app.core.EnvFileFilter;

/**
 * The on-disk telemetry queue in one folder: event lines (one JSON object a line) in events.jsonl,
 * and one envelope per ".env" file, named by time so that name order is age order. Every call
 * holds {@link #lock}, so the worker, the UI thread and the crash handler can all use it; both
 * parts are bounded and drop their oldest entries first.
 */
public final class TelemetryStore {
    private static final int MAX_LINES = 300;
    private static final int MAX_ENVELOPES = 20;

    public final Object lock = new Object();
    public final File dir;
    public final File queueFile;
    private int sequence;

    public TelemetryStore(File dir) {
        this.dir = dir;
        this.queueFile = new File(dir, "events.jsonl");
    }

    /** Adds one line at the end of the queue. */
    public void append(String line) {
        if (line == null || line.isEmpty()) {
            return;
        }
        synchronized (lock) {
            ArrayList<String> lines = readLines();
            lines.add(line.replace('\n', ' '));
            if (lines.size() > MAX_LINES) {
                lines = new ArrayList<>(lines.subList(lines.size() - MAX_LINES, lines.size()));
            }
            writeLines(lines);
        }
    }

    /** The first n lines of the queue; they stay queued until the caller removes them. */
    public ArrayList<String> takeBatch(int n) {
        synchronized (lock) {
            ArrayList<String> lines = readLines();
            return new ArrayList<>(lines.subList(0, Math.min(Math.max(n, 0), lines.size())));
        }
    }

    /** The last n lines of the queue. */
    public ArrayList<String> tail(int n) {
        synchronized (lock) {
            ArrayList<String> lines = readLines();
            return new ArrayList<>(lines.subList(Math.max(0, lines.size() - Math.max(n, 0)), lines.size()));
        }
    }

    /** All queued lines, oldest first; empty when the file is missing or unreadable. */
    public ArrayList<String> readLines() {
        synchronized (lock) {
            ArrayList<String> lines = new ArrayList<>();
            if (!queueFile.isFile()) {
                return lines;
            }
            try {
                for (String line : Files.readAllLines(queueFile.toPath(), StandardCharsets.UTF_8)) {
                    if (!line.trim().isEmpty()) {
                        lines.add(line);
                    }
                }
            } catch (IOException ignored) {
            }
            return lines;
        }
    }

    /** Replaces the queue with the given lines; no lines removes the file. */
    public void writeLines(ArrayList<String> lines) {
        synchronized (lock) {
            if (lines.isEmpty()) {
                queueFile.delete();
                return;
            }
            StringBuilder text = new StringBuilder();
            for (String line : lines) {
                text.append(line).append('\n');
            }
            write(queueFile, text.toString());
        }
    }

    /** Stores one envelope as a new file, dropping the oldest beyond the cap. */
    public void enqueue(String envelope) {
        if (envelope == null || envelope.isEmpty()) {
            return;
        }
        synchronized (lock) {
            ArrayList<File> files = envelopes();
            for (int i = 0; i <= files.size() - MAX_ENVELOPES; i++) {
                files.get(i).delete();
            }
            String name = String.format(Locale.ROOT, "%013d-%04d", System.currentTimeMillis(), sequence++ % 10000);
            // Written under another name first, so a half-written file is never listed.
            File temp = new File(dir, name + ".tmp");
            if (write(temp, envelope) && !temp.renameTo(new File(dir, name + ".env"))) {
                temp.delete();
            }
        }
    }

    /** The stored envelope files, oldest first. */
    public ArrayList<File> envelopes() {
        synchronized (lock) {
            File[] files = dir.listFiles(new EnvFileFilter(0));
            ArrayList<File> list = files == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(files));
            list.sort((a, b) -> a.getName().compareTo(b.getName()));
            return list;
        }
    }

    private boolean write(File file, String text) {
        try {
            dir.mkdirs();
            Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
