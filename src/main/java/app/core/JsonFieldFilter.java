/*
 * Filters the fields of a JSON object by an allow list chosen from kind. Each allowed key and its
 * value are written to a Writer, and selected values are recorded into a shared ParseState. The
 * caller passes a one-element written flag that is shared across calls, so each writeKey knows
 * whether a field has already been written into the current object.
 */
package app.core;

import java.io.Writer;

public final class JsonFieldFilter implements PathPredicate {

    public final JsonCursor json;
    public final int kind;
    public final Writer out;
    public final boolean[] written;
    public final ParseState target;

    public JsonFieldFilter(JsonCursor jsonCursor, int kind, Writer writer, boolean[] written, ParseState parseState) {
        this.json = jsonCursor;
        this.kind = kind;
        this.out = writer;
        this.written = written;
        this.target = parseState;
    }

    @Override
    public final boolean matches(String key) {
        boolean isAllowedKey;
        int filterKind = this.kind;
        // Kind 1 allows the id, title and message-count list, 2 the message list, 4 only query,
        // and 5 the url/title/snippet list. Any other kind throws.
        if (filterKind == 0) {
            throw null;
        }
        int keySet = filterKind - 1;
        if (keySet == 0) {
            isAllowedKey = JsonCursor.isAllowedKey(key, "id title current_message_id inserted_at updated_at message_count is_empty");
        } else if (keySet == 1) {
            isAllowedKey = JsonCursor.isAllowedKey(key, "message_id id parent_id role status thinking_enabled search_enabled accumulated_token_usage inserted_at fragments content");
        } else if (keySet == 3) {
            isAllowedKey = "query".equals(key);
        } else {
            if (keySet != 4) {
                throw new AssertionError();
            }
            isAllowedKey = JsonCursor.isAllowedKey(key, "url title snippet site_name published_at signature source_page_url");
        }
        if (!isAllowedKey) {
            // A disallowed key returns false before anything is read or written, leaving its value
            // to the caller.
            return false;
        }
        Writer writer = this.out;
        boolean[] writtenFlags = this.written;
        JsonCursor.writeKey(writer, key, writtenFlags[0]);
        writtenFlags[0] = true;
        ParseState parseState = this.target;
        JsonCursor jsonCursor = this.json;
        // For kind 1, the id value is written out and compared with the target's id, which sets
        // idMatches.
        if (filterKind == 1 && "id".equals(key)) {
            parseState.idMatches = parseState.id.equals(jsonCursor.readString(writer, true));
            return true;
        }
        if (filterKind == 1 && "message_count".equals(key)) {
            if (jsonCursor.peek() == 110) {
                jsonCursor.skipValue(writer);
                return true;
            }
            // When peek reports 110, the value goes to skipValue and messageCount keeps its
            // previous value.
            parseState.messageCount = jsonCursor.readInt(writer);
            return true;
        }
        if (filterKind == 1 && "is_empty".equals(key)) {
            parseState.isEmpty = jsonCursor.peek() == 116;
            jsonCursor.skipValue(writer);
            return true;
        }
        if ("fragments".equals(key) && jsonCursor.peek() != 110) {
            jsonCursor.copyValue(writer, 3, parseState);
        } else {
            jsonCursor.skipValue(writer);
        }
        return true;
    }
}
