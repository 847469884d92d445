/*
 * Decides per field name whether a field of an object is kept, using the type value already read
 * to choose which fields survive. Listed fields seen before type go into a side buffer taken from
 * json.buffers and held in openWriters[0]. Fields after type go straight to out. The one-element
 * arrays share the written flag, the current type and the side writer with the caller across
 * calls.
 */
package app.core;

import java.io.IOException;
import java.io.Writer;

public final class JsonFieldWriter implements PathPredicate {
    public final JsonCursor json;
    public final Writer out;
    public final boolean[] written;
    public final String[] currentType;
    public final ParseState target;
    public final Writer[] openWriters;

    public JsonFieldWriter(JsonCursor json, Writer out, boolean[] written, String[] currentType, ParseState target, Writer[] openWriters) {
        this.json = json;
        this.out = out;
        this.written = written;
        this.currentType = currentType;
        this.target = target;
        this.openWriters = openWriters;
    }

    @Override
    public final boolean matches(String fieldName) throws IOException {
        if ("type".equals(fieldName)) {
            JsonCursor.writeKey(this.out, fieldName, this.written[0]);
            this.written[0] = true;
            // The type value is written through and remembered. Every later field in the same
            // object is then checked with matchesType instead of the allow lists.
            this.currentType[0] = this.json.readString(this.out, true);
            return true;
        } else {
            String currentTypeValue = this.currentType[0];
            if (currentTypeValue != null) {
                if (JsonCursor.matchesType(currentTypeValue, fieldName)) {
                    JsonCursor.writeKey(this.out, fieldName, this.written[0]);
                    this.written[0] = true;
                    this.json.writeValue(fieldName, this.out, this.target);
                    return true;
                }
            } else if (JsonCursor.isAllowedKey(fieldName, "content elapsed_secs queries results status pattern result ratio image_indexes") || JsonCursor.isAllowedKey(fieldName, "url title snippet site_name published_at signature source_page_url")) {
                boolean hasWriter = this.openWriters[0] != null;
                if (!hasWriter) {
                    // Open a side buffer as a JSON object on first use.
                    this.openWriters[0] = this.json.buffers.create();
                    this.openWriters[0].write(123);
                }

                // hasWriter is false only for the buffer's first key, which matches how the
                // written flag is used with out.
                JsonCursor.writeKey(this.openWriters[0], fieldName, hasWriter);
                this.json.writeEnd(this.openWriters[0]);
                return true;
            }

            // Once type is known, a field that does not match returns false; so does an unlisted
            // field seen before type.
            return false;
        }
    }
}
