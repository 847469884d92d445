package app.core;

import java.io.Writer;

/**
 * Copies only the keys allowed for the set picked by kind, and records some values into target.
 * Keys it does not accept return false.
 */
public final class JsonFieldFilter implements PathPredicate {

    public final JsonCursor json;
    public final int kind;
    public final Writer out;
    public final boolean[] written;
    public final ParseState target;

    public JsonFieldFilter(JsonCursor jsonCursor, int i, Writer writer, boolean[] zArr, ParseState parseState) {
        this.json = jsonCursor;
        this.kind = i;
        this.out = writer;
        this.written = zArr;
        this.target = parseState;
    }

    @Override
    public final boolean matches(String str) {
        boolean isAllowedKey;
        int i = this.kind;
        // Kind 0 throws a NullPointerException, kind 3 an AssertionError. Kind 4 accepts only
        // "query".
        if (i == 0) {
            throw null;
        }
        int i2 = i - 1;
        if (i2 == 0) {
            isAllowedKey = JsonCursor.isAllowedKey(str, "id title current_message_id inserted_at updated_at message_count is_empty");
        } else if (i2 == 1) {
            isAllowedKey = JsonCursor.isAllowedKey(str, "message_id id parent_id role status thinking_enabled search_enabled accumulated_token_usage inserted_at fragments content");
        } else if (i2 == 3) {
            isAllowedKey = "query".equals(str);
        } else {
            if (i2 != 4) {
                throw new AssertionError();
            }
            isAllowedKey = JsonCursor.isAllowedKey(str, "url title snippet site_name published_at signature source_page_url");
        }
        if (!isAllowedKey) {
            return false;
        }
        Writer writer = this.out;
        boolean[] zArr = this.written;
        // written[0] is shared across calls and becomes true after the first key is written.
        JsonCursor.writeKey(writer, str, zArr[0]);
        zArr[0] = true;
        ParseState parseState = this.target;
        JsonCursor jsonCursor = this.json;
        if (i == 1 && "id".equals(str)) {
            // Kind 1 copies id and records whether it equals target.id.
            parseState.idMatches = parseState.id.equals(jsonCursor.readString(writer, true));
            return true;
        }
        if (i == 1 && "message_count".equals(str)) {
            // 110 is 'n': a null message_count is copied through and leaves messageCount
            // unchanged.
            if (jsonCursor.peek() == 110) {
                jsonCursor.skipValue(writer);
                return true;
            }
            parseState.messageCount = jsonCursor.readInt(writer);
            return true;
        }
        if (i == 1 && "is_empty".equals(str)) {
            // 116 is 't', so only a literal true sets isEmpty.
            parseState.isEmpty = jsonCursor.peek() == 116;
            jsonCursor.skipValue(writer);
            return true;
        }
        // Non-null fragments get the structured copy. Every other accepted key is copied as-is.
        if ("fragments".equals(str) && jsonCursor.peek() != 110) {
            jsonCursor.copyValue(writer, 3, parseState);
        } else {
            jsonCursor.skipValue(writer);
        }
        return true;
    }
}
