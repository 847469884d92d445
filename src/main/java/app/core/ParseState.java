package app.core;

/**
 * What the session filter saw while copying: whether the session's id equals id (the one asked
 * for), and its message_count and is_empty.
 */
public final class ParseState {
    public final String id;
    public boolean idMatches;
    public int messageCount;
    public boolean isEmpty;

    public ParseState(String id) {
        this.id = id;
    }
}
