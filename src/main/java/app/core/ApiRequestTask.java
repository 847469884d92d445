package app.core;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * Runs one official-site API GET on the bridge's worker: the session's token and cookie, the
 * bridge's user agent, only 200 counts. The body streams through ProgressInputStream and the
 * envelope handlers into a capped TempHistoryFile; success needs code 0, biz_code 0 and a
 * biz_data object (for a read, of the session asked for). The reply goes to the main thread as
 * CallbackTask: whole (mode 0), or for a large body chunk by chunk (mode 1), each chunk awaited.
 * A reset disconnects the request, and CallbackTask drops replies of an older generation.
 */
public final class ApiRequestTask implements Runnable {
    /** 128 MiB: the most the body and the filtered copy may hold. */
    public static final int LIMIT = 128 * 1024 * 1024;
    /** Filtered replies up to this many bytes go out whole; larger ones are streamed in chunks. */
    public static final int WHOLE_LIMIT = 1024 * 1024;
    public static final int CHUNK = 32768;
    public final ChatBridge bridge;
    public final int generation;
    public final boolean identity;
    public final String readSessionId;
    public final String path;
    public final String token;
    public final String cookie;
    public final boolean progress;
    public final Consumer callback;
    public final String requestId;

    public ApiRequestTask(ChatBridge bridge, int generation, boolean identity, String readSessionId, String path,
            String token, String cookie, boolean progress, Consumer callback, String requestId) {
        this.bridge = bridge;
        this.generation = generation;
        this.identity = identity;
        this.readSessionId = readSessionId;
        this.path = path;
        this.token = token;
        this.cookie = cookie;
        this.progress = progress;
        this.callback = callback;
        this.requestId = requestId;
    }

    @Override
    public final void run() {
        ChatBridge b = bridge;
        if (generation != b.generation) return;
        HttpURLConnection connection = null;
        try (TempHistoryFile temp = new TempHistoryFile(b.cacheDir, LIMIT)) {
            connection = (HttpURLConnection) new URL(b.client.officialOrigin() + path).openConnection();
            b.connection = connection;
            // A reset between the first check and publishing the connection could not disconnect it.
            if (generation != b.generation) throw new IOException("cancelled");
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Authorization", "Bearer " + token);
            connection.setRequestProperty("Cookie", cookie);
            connection.setRequestProperty("User-Agent", b.userAgent);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + connection.getResponseCode());
            ParseState state = new ParseState(readSessionId == null ? "" : readSessionId);
            OutputSink sink = new OutputSink(identity ? 0 : readSessionId == null ? 1 : 2, state);
            int[] code = {-1};
            int[] bizCode = {-1};
            boolean[] bodySeen = new boolean[1];
            ProgressState progressState = new ProgressState(b, generation, progress, new long[1], callback, requestId);
            try (InputStream body = new ProgressInputStream(connection.getInputStream(), progressState);
                 BufferedWriter out = temp.openWriter()) {
                JsonStreamReader reader = new JsonStreamReader(new InputStreamReader(body, StandardCharsets.UTF_8), sink);
                out.write('{');
                reader.readObject(new CodeFieldHandler(code, reader, bizCode, bodySeen, out, sink, null, null));
                out.write('}');
            }
            if (code[0] != 0 || bizCode[0] != 0 || !bodySeen[0] || readSessionId != null && !state.idMatches)
                throw new IOException("rejected");
            long size = temp.file.length();
            temp.file.seek(0L);
            InputStream saved = new BufferedInputStream(Channels.newInputStream(temp.file.getChannel()));
            if (identity || size <= WHOLE_LIMIT) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream((int) size);
                saved.transferTo(bytes);
                JSONObject data = new JSONObject(bytes.toString(StandardCharsets.UTF_8));
                b.mainHandler.post(new CallbackTask(b, generation, null, callback, requestId, identity, data));
            } else {
                sendChunks(new InputStreamReader(saved, StandardCharsets.UTF_8));
            }
        } catch (Exception failure) {
            Throwable cause = failure instanceof UncheckedIOException ? failure.getCause() : failure;
            String message = cause instanceof HistoryLimitException ? cause.getMessage() : "官网读取失败，请重试。";
            b.mainHandler.post(new CallbackTask(b, generation, message, callback, requestId, false, null));
        } finally {
            if (b.connection == connection) b.connection = null;
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Sends {"data":<saved JSON>} as frames {id, index, chunk, last} of at most CHUNK chars,
     * never splitting a surrogate pair, each handed to the main thread and awaited; throws when a
     * frame is not delivered (a newer generation, or the page gone).
     */
    public final void sendChunks(Reader saved) throws Exception {
        StringBuilder pending = new StringBuilder("{\"data\":");
        char[] buffer = new char[8192];
        boolean end = false;
        for (int index = 0; ; index++) {
            while (!end && pending.length() <= CHUNK) {
                int read = saved.read(buffer);
                if (read < 0) {
                    end = true;
                    pending.append('}');
                } else {
                    pending.append(buffer, 0, read);
                }
            }
            boolean last = end && pending.length() <= CHUNK;
            int cut = last ? pending.length() : CHUNK;
            if (!last && Character.isHighSurrogate(pending.charAt(cut - 1))) cut--;
            String message = new JSONObject().put("id", requestId).put("index", index)
                    .put("chunk", pending.substring(0, cut)).put("last", last).toString();
            pending.delete(0, cut);
            AtomicBoolean delivered = new AtomicBoolean();
            CountDownLatch done = new CountDownLatch(1);
            bridge.mainHandler.post(new CallbackTask(bridge, generation, last, callback, message, delivered, done));
            // A cancel drops queued frames without counting down, so the wait is bounded. A frame
            // not delivered ends the reply with the error (dropped when the generation is old).
            if (!done.await(30, TimeUnit.SECONDS) || !delivered.get()) throw new IOException("not delivered");
            if (last) return;
        }
    }
}
