/*
 * Carries message data tagged by type, 0 for text and 1 for a binary buffer. getText returns the
 * text only for type 0 and throws IllegalStateException for any other type.
 */
package app.core;

import java.util.Objects;

public final class TextOrBufferData {
    public final String text;
    public final int type;

    public TextOrBufferData(String text) {
        this.text = text;
        this.type = 0;
    }

    public TextOrBufferData(final int type, final String text) {
        this.text = text;
        this.type = type;
    }

    /**
     * Requires a non-null array and records type 1 with no text.
     */
    public TextOrBufferData(final byte[] data) {
        Objects.requireNonNull(data);
        this.text = null;
        this.type = 1;
    }

    public String getText() {
        // Any non-zero type, including values outside 0 and 1, throws instead of returning.
        if (this.type != 0) {
            String type;
            switch (this.type) {
                case 0:
                    type = "String";
                    break;
                case 1:
                    type = "ArrayBuffer";
                    break;
                default:
                    type = "Unknown";
                    break;
            }
            throw new IllegalStateException("Wrong data accessor type detected. " + type + " expected, but got " + "String");
        } else {
            return this.text;
        }
    }
}
