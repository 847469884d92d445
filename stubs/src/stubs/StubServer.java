/*
 * Stand-in for the servers the app talks to, as one small HTTPS server on 127.0.0.1 that the
 * app's settings point at: the DNS-over-HTTPS endpoint (RFC 8484 wire format, answered from a
 * hosts table), the telemetry and crash-report collector (stores each batch and envelope with its
 * headers), the update host (serves latest.json and APK files from a folder), and the official
 * site's data API (users/current, the session list and history, from files) with a plain
 * stand-in for its sign-in page. It is not the real service: the sign-in page is a placeholder
 * for a sign-in service.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Routes each HTTPS exchange by path and method to one of four parts: DNS answers read from the
 * hosts file, a collector that writes each POST to a numbered file in inbox and replies with any
 * queued status codes, a sign-in and data API that needs a handed-out token and cookie, and static
 * files under www/.
 */
public final class StubServer implements Closeable {
    /** One request the collector stored: its path, headers and body. */
    public static final class Received {
        public final String path;
        public final Map<String, List<String>> headers;
        public final String body;

        Received(String path, Map<String, List<String>> headers, String body) {
            this.path = path;
            this.headers = headers;
            this.body = body;
        }

        public String header(String name) {
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                if (e.getKey() != null && e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) {
                    return e.getValue().get(0);
                }
            }
            return null;
        }
    }

    public static final String LIST_PATH = "/api/v0/chat_session/list";
    private static final int PAGE_SIZE = 50;

    /** The data folder: hosts, www/ (static files), site/ (data API). */
    public final Path root;
    /** Where the collector stores what it receives. */
    public final Path inbox;
    public final List<Received> received = Collections.synchronizedList(new ArrayList<>());
    /** Tokens and cookies handed out by the sign-in stand-in. */
    public final Set<String> tokens = ConcurrentHashMap.newKeySet();
    public final Set<String> cookies = ConcurrentHashMap.newKeySet();
    public final SSLContext clientContext;
    private final Deque<Integer> collectorReplies = new ArrayDeque<>();
    private final HttpsServer server;
    private final SecureRandom random = new SecureRandom();

    private StubServer(Path root, Path inbox, HttpsServer server, SSLContext clientContext) {
        this.root = root;
        this.inbox = inbox;
        this.server = server;
        this.clientContext = clientContext;
    }

    /** Starts the server on an ephemeral port of 127.0.0.1 with a new self-signed certificate. */
    public static StubServer start(Path root) throws Exception {
        Path work = Files.createTempDirectory("stub-server");
        char[] pass = "stubpass".toCharArray();
        File keystore = work.resolve("stub.p12").toFile();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost",
                "-storetype", "PKCS12", "-keystore", keystore.getPath(),
                "-storepass", "stubpass", "-keypass", "stubpass").redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(kmf.getKeyManagers(), null, null);
        KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
        trust.load(null, null);
        trust.setCertificateEntry("stub", ks.getCertificate("stub"));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext clientContext = SSLContext.getInstance("TLS");
        clientContext.init(null, tmf.getTrustManagers(), null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 64);
        https.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        https.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        StubServer stub = new StubServer(root, Files.createDirectories(work.resolve("received")), https, clientContext);
        https.createContext("/", stub::handle);
        https.start();
        return stub;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** https://127.0.0.1:port, the value the app's settings take. */
    public String base() {
        return "https://127.0.0.1:" + port();
    }

    /** Makes this JVM's HTTPS connections trust the server's certificate. */
    public void trustInThisJvm() {
        HttpsURLConnection.setDefaultSSLSocketFactory(clientContext.getSocketFactory());
    }

    /** The collector answers its next requests with these status codes, then 200 again. */
    public void replyNext(int... codes) {
        synchronized (collectorReplies) {
            for (int code : codes) collectorReplies.add(code);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            byte[] body = ex.getRequestBody().readAllBytes();
            if (path.equals("/dns-query") && method.equals("POST")) {
                ex.getResponseHeaders().set("Content-Type", "application/dns-message");
                send(ex, 200, answerDns(body));
            } else if (method.equals("POST") && (path.endsWith("/api/telemetry") || path.endsWith("/envelope/"))) {
                collect(ex, path, body);
            } else if (path.equals("/sign_in") || path.equals("/api/v0/users/login") || path.startsWith("/api/v0/")) {
                site(ex, path, method, body);
            } else {
                serveFile(ex, path);
            }
        } catch (RuntimeException e) {
            send(ex, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** Answers an A query from the hosts table ("name address [ttl]" lines), else NXDOMAIN. */
    byte[] answerDns(byte[] query) throws IOException {
        ByteBuffer q = ByteBuffer.wrap(query);
        int id = q.getShort(0) & 0xffff;
        int pos = 12;
        StringBuilder name = new StringBuilder();
        while (query[pos] != 0) {
            int len = query[pos] & 0xff;
            if (name.length() > 0) name.append('.');
            name.append(new String(query, pos + 1, len, StandardCharsets.US_ASCII));
            pos += len + 1;
        }
        int questionEnd = pos + 5;
        int qtype = q.getShort(pos + 1) & 0xffff;
        List<String[]> answers = new ArrayList<>();
        Path hosts = root.resolve("hosts");
        if (qtype == 1 && Files.exists(hosts)) {
            for (String line : Files.readAllLines(hosts)) {
                String[] f = line.trim().split("\\s+");
                if (f.length >= 2 && !f[0].startsWith("#") && f[0].equalsIgnoreCase(name.toString())) answers.add(f);
            }
        }
        // Only type A is looked up in hosts. Any other type gets a success with no answers, and an
        // A name that hosts does not list (or any A name when hosts is absent) gets NXDOMAIN.
        boolean known = !answers.isEmpty() || qtype != 1;
        ByteBuffer out = ByteBuffer.allocate(questionEnd + answers.size() * 16);
        // The flag word is always 0x8180, or 0x8183 for NXDOMAIN. A DNS server copies the
        // recursion-desired bit from the query, but this stub sets it whatever the query asked.
        out.putShort((short) id).putShort((short) (known ? 0x8180 : 0x8183));
        out.putShort((short) 1).putShort((short) answers.size()).putShort((short) 0).putShort((short) 0);
        out.put(query, 12, questionEnd - 12);
        for (String[] f : answers) {
            out.putShort((short) 0xc00c).putShort((short) 1).putShort((short) 1);
            // A hosts line without a third field gets a fixed TTL of 120 seconds, where a real
            // server gives each record's own TTL.
            out.putInt(f.length > 2 ? Integer.parseInt(f[2]) : 120).putShort((short) 4);
            out.put(InetAddress.getByName(f[1]).getAddress());
        }
        return out.array();
    }

    private void collect(HttpExchange ex, String path, byte[] body) throws IOException {
        Received r = new Received(path, new HashMap<>(ex.getRequestHeaders()), new String(body, StandardCharsets.UTF_8));
        StringBuilder stored = new StringBuilder("POST ").append(path).append('\n');
        for (Map.Entry<String, List<String>> h : r.headers.entrySet()) {
            stored.append(h.getKey()).append(": ").append(String.join(", ", h.getValue())).append('\n');
        }
        stored.append('\n').append(r.body);
        Files.writeString(inbox.resolve(String.format(Locale.ROOT, "%05d.txt", received.size() + 1)), stored);
        received.add(r);
        Integer code;
        synchronized (collectorReplies) {
            code = collectorReplies.poll();
        }
        send(ex, code == null ? 200 : code, "{}".getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The official site: the sign-in stand-in hands out a token and a session cookie; the data
     * API answers only requests that carry both, in the {code, data:{biz_code, biz_data}}
     * envelope, from the files in site/.
     */
    private void site(HttpExchange ex, String path, String method, byte[] body) throws IOException {
        if (path.equals("/sign_in")) {
            ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            send(ex, 200, Files.readAllBytes(root.resolve("www/sign_in.html")));
            return;
        }
        // Any POST to the login path signs in. Its body, with the credentials, is never read,
        // unlike the real site, which checks them before handing out a token.
        if (path.equals("/api/v0/users/login") && method.equals("POST")) {
            String token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
            String cookie = Long.toHexString(random.nextLong());
            tokens.add(token);
            cookies.add(cookie);
            ex.getResponseHeaders().add("Set-Cookie", "session=" + cookie + "; Path=/");
            ex.getResponseHeaders().set("Content-Type", "application/json");
            send(ex, 200, envelope(0, "{\"user\":{\"token\":\"" + token + "\"}}"));
            return;
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        boolean signedIn = auth != null && auth.startsWith("Bearer ") && tokens.contains(auth.substring(7))
                && cookie != null && cookies.stream().anyMatch(c -> cookie.contains("session=" + c));
        if (!signedIn) {
            send(ex, 401, envelope(40003, "null"));
            return;
        }
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        Path site = root.resolve("site");
        ex.getResponseHeaders().set("Content-Type", "application/json");
        if (path.equals("/api/v0/users/current")) {
            send(ex, 200, envelope(0, Files.readString(site.resolve("users-current.json"))));
        } else if (path.equals(LIST_PATH)) {
            send(ex, 200, envelope(0, listPage(site, query.get("cursor"))));
        } else if (path.equals("/api/v0/chat/history_messages")) {
            String id = query.getOrDefault("chat_session_id", "");
            Path file = site.resolve("history").resolve(id + ".json");
            if (!id.matches("[A-Za-z0-9_-]{1,128}") || !Files.exists(file)) {
                send(ex, 200, envelope(40300, "null"));
            } else {
                send(ex, 200, envelope(0, Files.readString(file)));
            }
        } else {
            send(ex, 404, new byte[0]);
        }
    }

    /**
     * One page of site/sessions.json (an array, newest first): the sessions after the one whose
     * id is the cursor, or the first ones without a cursor.
     */
    private static String listPage(Path site, String cursor) throws IOException {
        List<String> items = splitArray(Files.readString(site.resolve("sessions.json")));
        int from = 0;
        if (cursor != null && !cursor.isEmpty()) {
            from = items.size();
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).matches("(?s).*\"id\"\\s*:\\s*\"" + java.util.regex.Pattern.quote(cursor) + "\".*")) from = i + 1;
            }
        }
        int to = Math.min(items.size(), from + PAGE_SIZE);
        return "{\"chat_sessions\":[" + String.join(",", items.subList(from, to)) + "],\"has_more\":" + (to < items.size()) + "}";
    }

    /** Splits a JSON array of objects into the objects' texts. */
    private static List<String> splitArray(String array) {
        List<String> items = new ArrayList<>();
        int depth = 0;
        int start = -1;
        boolean inString = false;
        for (int i = 0; i < array.length(); i++) {
            char c = array.charAt(i);
            if (inString) {
                if (c == '\\') i++;
                else if (c == '"') inString = false;
            } else if (c == '"') {
                inString = true;
            } else if (c == '{') {
                if (depth++ == 0) start = i;
            } else if (c == '}' && --depth == 0) {
                items.add(array.substring(start, i + 1));
            }
        }
        return items;
    }

    private static byte[] envelope(int bizCode, String bizData) {
        return ("{\"code\":0,\"msg\":\"\",\"data\":{\"biz_code\":" + bizCode + ",\"biz_msg\":\"\",\"biz_data\":"
                + bizData + "}}").getBytes(StandardCharsets.UTF_8);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    /** Static files from www/ (the update manifest and APKs among them). */
    private void serveFile(HttpExchange ex, String path) throws IOException {
        Path www = root.resolve("www").normalize();
        Path file = www.resolve(path.substring(1)).normalize();
        if (!file.startsWith(www) || !Files.isRegularFile(file)) {
            send(ex, 404, new byte[0]);
            return;
        }
        String name = file.getFileName().toString();
        ex.getResponseHeaders().set("Content-Type", name.endsWith(".json") ? "application/json"
                : name.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream");
        byte[] body = Files.readAllBytes(file);
        if (name.endsWith(".json")) {
            // A manifest names its files under ${base}, this server's address.
            body = new String(body, StandardCharsets.UTF_8).replace("${base}", base()).getBytes(StandardCharsets.UTF_8);
        }
        send(ex, 200, body);
    }
}
