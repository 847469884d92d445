package app.core;

import java.io.BufferedWriter;
import java.io.Reader;

/**
 * Reads the official site's reply envelope {code, data:{biz_code, biz_data}} for the field
 * handlers, and copies biz_data's fields through the filter that the sink's mode picks.
 */
public final class JsonStreamReader extends JsonCursor {
    public JsonStreamReader(Reader in, OutputSink buffers) {
        super(in, buffers);
    }

    /** Reads an integer value. */
    public final int readInt() {
        return readInt(null);
    }

    /**
     * Copies one field of biz_data to writer as the sink's mode wants: mode 0 (the account) keeps
     * every field as it is; mode 1 (the session list) keeps chat_sessions through the session
     * keys and has_more; mode 2 (one session's history) keeps chat_session through the session
     * keys and chat_messages through the message keys. Answers false, with nothing read, for a
     * field not kept or without a writer.
     */
    public final boolean copyField(String name, BufferedWriter writer, OutputSink sink) {
        if (writer == null) return false;
        int kind;
        if (sink.mode == 0 || sink.mode == 1 && "has_more".equals(name)) kind = 0;
        else if (sink.mode == 1 && "chat_sessions".equals(name) || sink.mode == 2 && "chat_session".equals(name)) kind = 1;
        else if (sink.mode == 2 && "chat_messages".equals(name)) kind = 2;
        else return false;
        writeKey(writer, name, sink.started);
        sink.started = true;
        if (kind == 0) skipValue(writer);
        else copyValue(writer, kind, sink.state);
        return true;
    }
}
