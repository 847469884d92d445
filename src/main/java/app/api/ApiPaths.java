package app.api;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** Paths of the official site's data API. */
public final class ApiPaths {
    private ApiPaths() {
    }

    /**
     * The session-list path: the first page for an empty cursor, else the page after cursor (the
     * value the page took from the previous page, 1 to 128 of letters, digits and . _ : + -,
     * URL-encoded). Any other cursor throws IllegalArgumentException.
     */
    public static String listPath(String cursor) {
        String path = "/api/v0/chat_session/list";
        if (cursor == null || cursor.isEmpty()) return path;
        if (!cursor.matches("[A-Za-z0-9._:+-]{1,128}")) throw new IllegalArgumentException("cursor");
        return path + "?cursor=" + URLEncoder.encode(cursor, StandardCharsets.UTF_8);
    }
}
