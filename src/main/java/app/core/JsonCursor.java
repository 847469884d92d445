package app.core;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.io.Writer;

import org.json.JSONObject;

/**
 * A streaming JSON reader that copies what it reads to a Writer while it goes, so a body of any
 * size passes through the field filters without being held in memory. A null Writer skips. Read
 * and write failures, and malformed JSON, surface as UncheckedIOException (the filters'
 * callbacks declare no IOException).
 */
public class JsonCursor {
    public final Reader in;
    /** Opens the side buffers that JsonFieldWriter fills before a fragment's type is known. */
    public final OutputSink buffers;
    private final char[] buffer = new char[8192];
    private int position;
    private int length;

    public JsonCursor(Reader in, OutputSink buffers) {
        this.in = in;
        this.buffers = buffers;
    }

    /** Whether key is one of the space-separated names in list. */
    public static boolean isAllowedKey(String key, String list) {
        return key.indexOf(' ') < 0 && (" " + list + " ").contains(" " + key + " ");
    }

    /** Writes "key": after a comma unless it is the object's first key. */
    public static void writeKey(Writer out, String key, boolean comma) {
        write(out, (comma ? "," : "") + JSONObject.quote(key) + ":");
    }

    /**
     * The fragment fields kept for each fragment type: thinking keeps its time, a search its
     * queries and results, a read link the page fields, and the rest their content and result.
     */
    public static boolean matchesType(String type, String field) {
        return switch (type) {
            case "THINK" -> isAllowedKey(field, "content elapsed_secs status");
            case "SEARCH" -> isAllowedKey(field, "queries results status");
            case "READ_LINK" -> isAllowedKey(field, "url title snippet site_name published_at signature source_page_url status");
            default -> isAllowedKey(field, "content status pattern result ratio image_indexes");
        };
    }

    private int peekRaw() {
        if (position == length) {
            try {
                length = in.read(buffer, 0, buffer.length);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            position = 0;
            if (length <= 0) {
                length = 0;
                return -1;
            }
        }
        return buffer[position];
    }

    private int read() {
        int c = peekRaw();
        if (c >= 0) position++;
        return c;
    }

    private static void write(Writer out, String text) {
        if (out == null) return;
        try {
            out.write(text);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void write(Writer out, int c) {
        if (out == null) return;
        try {
            out.write(c);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static UncheckedIOException malformed() {
        return new UncheckedIOException(new IOException("Malformed JSON"));
    }

    /** The next character after white space, not consumed; -1 at the end. */
    public final int peek() {
        int c;
        while ((c = peekRaw()) == ' ' || c == '\t' || c == '\n' || c == '\r') position++;
        return c;
    }

    private void expect(int c, Writer out) {
        if (peek() != c) throw malformed();
        position++;
        write(out, c);
    }

    /** Reads a string literal, copying it unchanged to out, and returns its decoded text. */
    private String string(Writer out) {
        expect('"', out);
        StringBuilder text = new StringBuilder();
        while (true) {
            int c = read();
            if (c < 0) throw malformed();
            write(out, c);
            if (c == '"') return text.toString();
            if (c != '\\') {
                text.append((char) c);
                continue;
            }
            int e = read();
            write(out, e);
            switch (e) {
                case 'b' -> text.append('\b');
                case 'f' -> text.append('\f');
                case 'n' -> text.append('\n');
                case 'r' -> text.append('\r');
                case 't' -> text.append('\t');
                case 'u' -> {
                    char[] hex = new char[4];
                    for (int i = 0; i < 4; i++) {
                        int h = read();
                        if (h < 0) throw malformed();
                        write(out, h);
                        hex[i] = (char) h;
                    }
                    try {
                        text.append((char) Integer.parseInt(new String(hex), 16));
                    } catch (NumberFormatException bad) {
                        throw malformed();
                    }
                }
                case '"', '\\', '/' -> text.append((char) e);
                default -> throw malformed();
            }
        }
    }

    /** Reads a number or a literal (true, false, null), copying it to out. */
    private String scalar(Writer out) {
        peek();
        StringBuilder text = new StringBuilder();
        int c;
        while ((c = peekRaw()) >= 0 && (Character.isLetterOrDigit(c) || c == '.' || c == '+' || c == '-')) {
            text.append((char) c);
            position++;
        }
        if (text.length() == 0) throw malformed();
        write(out, text.toString());
        return text.toString();
    }

    /**
     * Reads a string (or, leniently, a scalar) value and returns its text; with write, it is
     * copied to out.
     */
    public final String readString(Writer out, boolean write) {
        Writer target = write ? out : null;
        return peek() == '"' ? string(target) : scalar(target);
    }

    /** Reads an integer value, copying it to out. */
    public final int readInt(Writer out) {
        return Integer.parseInt(scalar(out));
    }

    /** Reads one value of any kind, copying it unchanged (without white space) to out. */
    public final void skipValue(Writer out) {
        int c = peek();
        if (c == '"') {
            string(out);
            return;
        }
        if (c != '{' && c != '[') {
            scalar(out);
            return;
        }
        int close = c == '{' ? '}' : ']';
        expect(c, out);
        if (peek() == close) {
            expect(close, out);
            return;
        }
        while (true) {
            if (c == '{') {
                string(out);
                expect(':', out);
            }
            skipValue(out);
            if (peek() == close) {
                expect(close, out);
                return;
            }
            expect(',', out);
        }
    }

    /** Copies the rest of the current field, its value, unchanged to out. */
    public final void writeEnd(Writer out) {
        skipValue(out);
    }

    /**
     * Reads an object and hands each key to fields, with the reader standing on the key's value.
     * fields consumes the value when it answers true; otherwise the value is skipped.
     */
    public final void readObject(PathPredicate fields) throws IOException {
        expect('{', null);
        if (peek() == '}') {
            position++;
            return;
        }
        while (true) {
            String key = string(null);
            expect(':', null);
            if (!fields.matches(key)) skipValue(null);
            if (peek() == '}') {
                position++;
                return;
            }
            expect(',', null);
        }
    }

    /**
     * Copies a value through the filter of kind (JsonFieldFilter's key sets; 3 = message
     * fragments through JsonFieldWriter): an object keeps only the accepted keys, an array is
     * copied element by element, anything else as it is.
     */
    public final void copyValue(Writer out, int kind, ParseState state) {
        int c = peek();
        if (c == '[') {
            expect('[', out);
            if (peek() == ']') {
                expect(']', out);
                return;
            }
            while (true) {
                copyValue(out, kind, state);
                if (peek() == ']') {
                    expect(']', out);
                    return;
                }
                expect(',', out);
            }
        }
        if (c != '{') {
            skipValue(out);
            return;
        }
        write(out, '{');
        boolean[] written = new boolean[1];
        try {
            if (kind != 3) {
                readObject(new JsonFieldFilter(this, kind, out, written, state));
            } else {
                String[] type = new String[1];
                Writer[] side = new Writer[1];
                readObject(new JsonFieldWriter(this, out, written, type, state, side));
                // Fields that came before the type are filtered now that the type is known; a
                // fragment without a type drops them.
                if (side[0] != null && type[0] != null) {
                    side[0].write('}');
                    JsonCursor replay = new JsonCursor(new StringReader(side[0].toString()), buffers);
                    replay.readObject(new JsonFieldWriter(replay, out, written, type, state, side));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        write(out, '}');
    }

    /** Copies a typed fragment field: queries and results through their key sets. */
    public final void writeValue(String field, Writer out, ParseState state) {
        if ("queries".equals(field)) copyValue(out, 4, state);
        else if ("results".equals(field)) copyValue(out, 5, state);
        else skipValue(out);
    }
}
