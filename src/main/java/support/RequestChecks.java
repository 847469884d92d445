package support;

import java.net.URI;
import java.util.Map;

/** Checks of requests and manifests that the bundled shell and the updater rely on. */
public final class RequestChecks {
    private RequestChecks() {
    }

    /**
     * Throws unless an update manifest may be used: the package is ours, the version code fits an
     * int, the size is positive, sha256 is 64 hex digits, dir is a clean "/…/" path, base is
     * "https://host[:port]" and url is https on base's host and port, without userinfo, at a clean
     * path under dir.
     */
    public static void validateManifest(String base, String dir, String packageName, String ownPackage, long versionCode, long size, String sha256, String url) throws Exception {
        URI home = new URI(base);
        URI apk = new URI(url);
        String path = apk.getRawPath();
        if (!ownPackage.equals(packageName) || versionCode <= 0 || versionCode > Integer.MAX_VALUE
                || size <= 0 || sha256 == null || !sha256.matches("[0-9a-fA-F]{64}")
                || !isCleanDir(dir) || !"https".equalsIgnoreCase(home.getScheme()) || home.getHost() == null
                || home.getRawUserInfo() != null || !home.getRawPath().isEmpty()
                || home.getRawQuery() != null || home.getRawFragment() != null
                || !"https".equalsIgnoreCase(apk.getScheme()) || apk.getRawUserInfo() != null
                || !home.getHost().equalsIgnoreCase(apk.getHost())
                || portOf(home) != portOf(apk) || path == null || path.length() <= dir.length()
                || !path.startsWith(dir) || !isCleanDir(path + "/")) {
            throw new Exception("Update manifest refused");
        }
    }

    /** "/", or "/" followed by segments of URL-safe characters, each ending in "/"; no "." or "..". */
    static boolean isCleanDir(String dir) {
        return dir != null && dir.matches("/([A-Za-z0-9._~-]+/)*")
                && !dir.contains("/./") && !dir.contains("/../");
    }

    static int portOf(URI uri) {
        return uri.getPort() < 0 ? 443 : uri.getPort();
    }

    /** The value of a request header, its name matched case-insensitively; null when absent. */
    public static String header(Map<String, String> headers, String name) {
        if (headers == null) return null;
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            if (name.equalsIgnoreCase(entry.getKey())) return entry.getValue();
        }
        return null;
    }

    /**
     * How PageWebViewClient answers a chat-host request: 0 outside the shell's base path; 1 serve
     * from the bundled assets; 2 leave to the network (not a plain GET, a Range or X-Land-Shell
     * header, a retired shell or a percent-encoded path); 3 POST land-shell-retire (mark the
     * bundled revision retired); 4 the main-frame GET of land-shell-reset (the inline reset page);
     * 5 the reset page's POST land-shell-reset (reset done).
     */
    public static int routeShellRequest(String method, String path, String encodedPath, boolean range, String shellHeader, boolean retired, String basePath, boolean mainFrame) {
        String base = basePath == null || basePath.equals("/") ? "" : basePath;
        if (path == null || !(path.equals(base) || path.startsWith(base + "/"))) return 0;
        String rest = path.substring(base.length());
        boolean get = "GET".equalsIgnoreCase(method);
        boolean post = "POST".equalsIgnoreCase(method);
        if ("/land-shell-reset".equals(rest)) return post ? 5 : get && mainFrame ? 4 : 2;
        if ("/land-shell-retire".equals(rest)) return post ? 3 : 2;
        if (!get || range || shellHeader != null || retired || !path.equals(encodedPath)) return 2;
        return 1;
    }

    /**
     * The path below basePath without its leading slash ("" for the base itself), or null when the
     * path is outside it or has an empty, "." or ".." segment.
     */
    public static String relativeAssetPath(String path, String basePath) {
        String base = basePath == null || basePath.equals("/") ? "" : basePath;
        if (path == null || !(path.equals(base) || path.startsWith(base + "/"))) return null;
        String rest = path.substring(base.length());
        if (rest.startsWith("/")) rest = rest.substring(1);
        if (rest.isEmpty()) return rest;
        for (String segment : rest.split("/", -1)) {
            if (segment.isEmpty() || segment.equals(".") || segment.equals("..")) return null;
        }
        return rest;
    }

    /** True for files of the bundled build: plain names under static/ (assets/web/static/). */
    public static boolean isBundledAsset(String relativePath) {
        return relativePath != null && relativePath.matches("static(/[A-Za-z0-9_-][A-Za-z0-9._-]*)+");
    }
}
