package app.core;

import java.io.StringWriter;
import java.io.Writer;

/**
 * Where one reply's filtered JSON goes: mode picks the filter for biz_data (0 the account as it
 * is, 1 the session list, 2 one session's history), state collects what the filters see, and
 * create opens the in-memory side buffers of JsonFieldWriter.
 */
public final class OutputSink {
    public final int mode;
    public final ParseState state;
    /** Whether a field has been written, so the next one needs a comma. */
    public boolean started;

    public OutputSink(int mode, ParseState state) {
        this.mode = mode;
        this.state = state;
    }

    /** A new side buffer; its toString() gives what was written. */
    public final Writer create() {
        return new StringWriter();
    }
}
