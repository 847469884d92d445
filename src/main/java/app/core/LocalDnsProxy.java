package app.core;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class LocalDnsProxy implements Closeable {
    public final DohResolver resolver;
    public final ServerSocket serverSocket;
    public final ThreadPoolExecutor executor;
    /**
     * Timeout per address in ms, so a host whose addresses are all unreachable can take a multiple
     * of this to fail.
     */
    public final int connectTimeoutMs;
    public final AtomicBoolean closed = new AtomicBoolean(false);

    public LocalDnsProxy(DohResolver resolver) throws IOException {
        this.resolver = resolver;
        this.connectTimeoutMs = 4000;
        this.serverSocket = new ServerSocket(0, 64, InetAddress.getByAddress(new byte[] {127, 0, 0, 1}));
        // With a SynchronousQueue nothing waits in a queue: each task gets an idle or new thread,
        // idle threads exit after 60 s, and once 128 are busy a submission is rejected by the
        // default AbortPolicy.
        this.executor = new ThreadPoolExecutor(
                0,
                128,
                60L,
                TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>(),
                new NamedThreadFactory(1));
        Thread accept = new Thread(
                new ProxyServerTask(this, 0),
                "local-dns-proxy-accept");
        // Daemon status keeps this thread from holding the process alive.
        accept.setDaemon(true);
        accept.start();
    }

    public final boolean isOpen() {
        // Open only while close has not run and the server socket is still open.
        return !closed.get() && !serverSocket.isClosed();
    }

    /**
     * Splits "host:port" or "[ipv6]:port" into TextOrBufferData(port, host), or returns null; e.g.
     * "[::1]:443" gives host "::1" and port 443, while "example.com:8080" splits at the last
     * colon.
     */
    public static TextOrBufferData parseEndpoint(String endpoint) {
        if (endpoint == null || endpoint.isEmpty() || endpoint.length() > 260) {
            return null;
        }

        int openIndex = -1;
        int closeIndex = -1;
        String host;
        String portText;

        if (endpoint.startsWith("[")) {
            closeIndex = endpoint.indexOf((int)']');
            if (closeIndex < 0
                    || closeIndex + 2 > endpoint.length()
                    || endpoint.charAt(closeIndex + 1) != ':') {
                return null;
            }

            host = endpoint.substring(1, closeIndex);
            portText = endpoint.substring(closeIndex + 2);
        } else {
            openIndex = endpoint.lastIndexOf((int)':');
            // lastIndexOf lets the host contain colons; a leading colon (empty host) or a trailing
            // colon (empty port) is rejected.
            if (openIndex <= 0 || openIndex == endpoint.length() - 1) {
                return null;
            }

            host = endpoint.substring(0, openIndex);
            portText = endpoint.substring(openIndex + 1);
        }

        if (host.isEmpty() || host.indexOf((int)'/') >= 0 || host.indexOf((int)' ') >= 0) {
            return null;
        }

        int port;
        try {
            // parseInt accepts a sign, so "+80" parses, and the range check below rejects zero and
            // negative ports.
            port = Integer.parseInt(portText);
        } catch (NumberFormatException invalidPort) {
            return null;
        }

        if (port < 1 || port > 65535) {
            return null;
        }
        return new TextOrBufferData(port, host);
    }

    /**
     * Reads single bytes so nothing past the header block is taken from the stream; returns the
     * first line, or null on EOF, on 8192 bytes with no terminator, or on an empty first line.
     */
    public static String readRequestLine(InputStream input) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(256);
        int state = 0;
        final int max = 8192;

        // Read until the blank line ending the header block ("\r\n\r\n")
        while (buffer.size() < max) {
            int value = input.read();
            if (value == -1) {
                return null;
            }

            buffer.write(value);
            // state tracks progress through CRLF CRLF: 1 after CR, 2 after CRLF, 3 after CRLF CR,
            // 4 at the end; any other byte resets it to 0, and a stray CR restarts at 1.
            if ((state == 0 || state == 2) && value == '\r') {
                state += 1;
            } else if ((state == 1 || state == 3) && value == '\n') {
                state += 1;
            } else {
                state = value == '\r' ? 1 : 0;
            }

            if (state == 4) {
                break;
            }
        }

        if (state != 4) {
            return null;
        }

        String raw = buffer.toString(StandardCharsets.US_ASCII.name());
        int index = raw.indexOf("\r\n");
        // index > 0 rejects a header block that starts with CRLF.
        return index > 0 ? raw.substring(0, index) : null;
    }

    /**
     * Tries every resolved address. If every address fails, the host is static and resolved.fromCache
     * was set, the cache entry is dropped and the host is resolved once more. The retry only tries
     * addresses not attempted before.
     */
    public final Socket connect(int port, String host) {
        Socket plainSocket;

        FlaggedList resolved;
        try {
            resolved = resolver.resolve(host);
        } catch (IOException resolutionFailed) {
            return null;
        }

        ConcurrentHashMap cachedAnswers = resolver.cache;
        // Only static hosts may connect to loopback or wildcard addresses and have their cache
        // entry evicted below.
        final boolean staticHost = resolver.staticHosts.containsKey(DohResolver.normalizeHost(host));

        HashSet<InetAddress> attemptedAddresses = new HashSet<>();
        // One-element array lets connectAny report that the address at list position 0 failed.
        boolean[] cacheMiss = new boolean[] { false };
        if ((plainSocket = connectAny(resolved.items, port, staticHost, attemptedAddresses, cacheMiss))
                != null) {
            // Success after the first address failed means the cached list starts with a dead
            // address, so the entry is dropped and the next resolve is not served it again.
            if (staticHost && cacheMiss[0]) {
                cachedAnswers.remove(DohResolver.normalizeHost(host));
            }
            return plainSocket;
        }

        if (!staticHost) {
            return null;
        }

        final boolean servedFromCache = resolved.fromCache;
        // Every address failed, so the entry is dropped; a second lookup is made only when the
        // failed list came from the cache.
        cachedAnswers.remove(DohResolver.normalizeHost(host));
        if (!servedFromCache) {
            return null;
        }
        try {
            resolved = resolver.resolve(host);
        } catch (IOException resolutionFailed) {
            return null;
        }

        cacheMiss = new boolean[] { false };
        // attemptedAddresses carries over, so addresses that already failed are skipped on the
        // retry.
        return connectAny(resolved.items, port, true, attemptedAddresses, cacheMiss);
    }

    /**
     * Returns the first socket that connects within connectTimeoutMs, or null. Null entries,
     * addresses already in attempted and, unless skipValidation is set, loopback or wildcard
     * addresses are skipped without a connect attempt.
     */
    public final Socket connectAny(
            ArrayList<InetAddress> addresses,
            int port,
            boolean skipValidation,
            HashSet<InetAddress> attempted,
            boolean[] cacheWasStale) {
        InetAddress address;
        Socket socket;
        for (int index = 0; index < addresses.size(); index++) {
            address = addresses.get(index);
            if (address == null
                    || !attempted.add(address)
                    || !skipValidation && (address.isLoopbackAddress() || address.isAnyLocalAddress())) {
                continue;
            }

            socket = new Socket();
            try {
                socket.connect(
                        new InetSocketAddress(address, port),
                        this.connectTimeoutMs);
                return socket;
            } catch (IOException connectFailed) {
                closeQuietly(socket);
                // Only a failed connect at position 0 sets the flag; an entry skipped at position
                // 0 does not.
                if (index == 0) {
                    cacheWasStale[0] = true;
                }
            }
        }
        return null;
    }

    /**
     * Copies one direction until EOF, flushing each chunk; an I/O error closes both sockets and
     * returns, and any other throwable closes both and is rethrown.
     */
    public static void pipe(Socket from, Socket to) {
        InputStream input;
        OutputStream output;
        try {
            input = from.getInputStream();
            output = to.getOutputStream();
            byte[] bytes = new byte[16384];
            int copied;
            while ((copied = input.read(bytes)) != -1) {
                output.write(bytes, 0, copied);
                output.flush();
            }
        } catch (IOException ioFailed) {
            closeQuietly(from);
            closeQuietly(to);
            return;
        } catch (Throwable failure) {
            closeQuietly(from);
            closeQuietly(to);
            throw failure;
        }
        // End of input: half-close so the peer sees EOF
        try {
            // Only the output side is shut, so traffic in the other direction can go on.
            to.shutdownOutput();
        } catch (IOException ignored) {
        }
    }

    /**
     * Writes a status line with a zero-length body and Connection: close; write errors are ignored
     * and the socket is left open.
     */
    public static void sendStatus(Socket socket, String statusLine) {
        try {
            OutputStream output = socket.getOutputStream();
            output.write((
                    "HTTP/1.1 " + statusLine + "\r\n"
                            + "Connection: close\r\n"
                            + "Content-Length: 0\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII));
            output.flush();
        } catch (IOException ignored) {
        }
    }

    public static void closeQuietly(Socket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    public final void close() {
        // compareAndSet lets only the first call, even among concurrent ones, do the shutdown.
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        try {
            // Closing the server socket makes any accept blocked on it throw.
            serverSocket.close();
        } catch (IOException ignored) {
        }
        // shutdownNow interrupts running tasks; the SynchronousQueue never holds waiting ones to
        // drop.
        executor.shutdownNow();
    }
}
