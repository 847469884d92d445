/*
 * Resolves host names to address lists. Hosts outside the static host table go straight to the
 * system resolver, with IPv4 results ordered first. Hosts in the table get a hand-built DNS A
 * query posted to a rotating list of DNS-over-HTTPS endpoints; the answer is cached per host for
 * its TTL and merged with the table's literal addresses. When DoH fails, the failure itself is
 * cached briefly and the system resolver, filtered to public IPv4, is used, with the static
 * addresses as the last resort. Within one resolver a per-host lock lets only one DoH round run
 * per host, while live cache hits skip the lock.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class DohResolver {
    private static final int DNS_TYPE_A = 1;
    private static final int DNS_CLASS_IN = 1;

    /**
     * Default endpoints, tried in rotation starting from the last one that answered. They are IP
     * literals, so posting a query needs no prior name lookup.
     */
    public static final List<String> DOH_URLS = Collections.unmodifiableList(Arrays.asList(
            "https://223.5.5.5/dns-query",
            "https://1.12.12.12/dns-query",
            "https://223.6.6.6/dns-query",
            "https://1.1.1.1/dns-query"
    ));

    /**
     * Hosts that go through DoH, each with fallback literal addresses. Membership alone decides
     * which path resolve takes.
     */
    public static final Map<String, List<String>> STATIC_HOSTS;

    static {
        Map<String, List<String>> map = new LinkedHashMap<>();
        // Static fallback address for the app's own hosts.
        List<String> staticAddresses = Collections.singletonList("203.0.113.10");
        map.put("web.nimbus.example", staticAddresses);
        map.put("service.example", staticAddresses);
        map.put("download.example", staticAddresses);
        STATIC_HOSTS = Collections.unmodifiableMap(map);
    }

    /**
     * Per-instance copy of the table with the same keys; its addresses may be overridden from
     * settings.
     */
    public final Map<String, List<String>> staticHosts;
    public final DohClient dohTransport;
    public final DohClient systemResolver;
    public final DohClient timeSource;
    /**
     * Maps a host to its addresses plus an absolute wall-clock expiry in ms. An empty list marks a
     * recent DoH failure.
     */
    public final ConcurrentHashMap<String, TimedList> cache;
    /**
     * One lock object per host, created on first use and never removed.
     */
    public final ConcurrentHashMap<String, Object> lookupLocks;
    /**
     * Index of the server that last answered; queryDoh starts its round there.
     */
    public final AtomicInteger nextServerIndex;
    /**
     * Shared by all instances. Only its low 16 bits reach the query id, so ids repeat every 65536
     * queries.
     */
    public static final AtomicInteger nextQueryId = new AtomicInteger(1);
    public final List<String> servers;

    // 接收 DNS 解析诊断；为 null 时不上报。
    public static volatile ActivityEventHandler diagnostics;

    public DohResolver() {
        cache = new ConcurrentHashMap<>();
        lookupLocks = new ConcurrentHashMap<>();
        nextServerIndex = new AtomicInteger(0);
        // Both can be pointed elsewhere in the app settings ("doh_urls": comma-separated https
        // endpoints, empty for none; "static_host_address"); unset, the values above apply.
        Context ctx = WebViewProxy.appContext;
        SharedPreferences settings = ctx == null ? null : ThemeUtils.getPreferences(ctx);
        String urls = settings == null ? null : settings.getString("doh_urls", null);
        // Example: a setting of " a , b " trims and splits into [a, b]. An empty or blank setting
        // leaves no servers, so every table host goes straight to the system fallback.
        this.servers = urls == null ? DOH_URLS : urls.trim().isEmpty() ? Collections.<String>emptyList()
                : Collections.unmodifiableList(Arrays.asList(urls.trim().split("\\s*,\\s*")));
        String address = settings == null ? null : settings.getString("static_host_address", null);
        Map<String, List<String>> hosts = new LinkedHashMap<>();
        for (String host : STATIC_HOSTS.keySet()) {
            // A configured address replaces the addresses of every table host with that single
            // value; the keys never change.
            hosts.put(host, address == null ? STATIC_HOSTS.get(host) : Collections.singletonList(address));
        }
        this.staticHosts = Collections.unmodifiableMap(hosts);
        // Kinds: 2 = DoH transport, 3 = system DNS, 4 = clock.
        this.dohTransport = new DohClient(2);
        this.systemResolver = new DohClient(3);
        this.timeSource = new DohClient(4);
    }

    public static boolean hasText(String value) {
        return value != null && !value.trim().isEmpty();
    }

    // 只接受指向静态兜底域名的 https 地址。
    public static boolean isStaticHostUrl(String url) {
        if (!hasText(url)) return false;
        try {
            URI uri = URI.create(url.trim());
            if (!"https".equalsIgnoreCase(uri.getScheme())) return false;
            String host = uri.getHost();
            // Checks the class-wide table, not an instance's copy. The host is normalized first,
            // so case and trailing dots don't matter.
            return host != null && STATIC_HOSTS.containsKey(normalizeHost(host));
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    /**
     * Rejects non-IPv4 addresses and the standard special-use blocks: unspecified, private,
     * loopback, carrier-grade NAT, link-local, IETF protocol assignments, the documentation ranges
     * and benchmarking. The final test also drops multicast and reserved space, whose first octet
     * is 224 or more.
     */
    public static boolean isPublicIpv4(InetAddress address) {
        if (!(address instanceof Inet4Address)) return false;
        byte[] bytes = address.getAddress();
        if (bytes.length != 4) return false;
        // Masking with 0xff turns Java's signed bytes into 0..255.
        int a = bytes[0] & 0xff;
        int b = bytes[1] & 0xff;
        int c = bytes[2] & 0xff;
        if (a == 0 || a == 10 || a == 127) return false;
        if (a == 100 && b >= 64 && b <= 127) return false;
        if (a == 169 && b == 254) return false;
        if (a == 172 && b >= 16 && b <= 31) return false;
        if (a == 192 && b == 168) return false;
        if (a == 192 && b == 0 && (c == 0 || c == 2)) return false;
        if (a == 198 && (b == 18 || b == 19)) return false;
        if (a == 198 && b == 51 && c == 100) return false;
        if (a == 203 && b == 0 && c == 113) return false;
        return a < 224;
    }

    public static String normalizeHost(String host) {
        String result = host.trim().toLowerCase(Locale.ROOT);
        // Strips every trailing dot, so "Host.Name.." becomes "host.name".
        while (result.endsWith(".")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    // Resolves a host; the flag is true when the addresses came from the DoH cache.
    public final FlaggedList resolve(String host) throws IOException {
        String normalized = normalizeHost(host);
        // A blank host throws IOException here; a null host already fails with
        // NullPointerException in normalizeHost.
        if (normalized.isEmpty()) throw new IOException("Empty host");
        // Hosts outside the table never touch DoH or the cache. A result with no non-null entries
        // becomes an IOException, and lookup errors propagate as thrown by getAllByName.
        if (!staticHosts.containsKey(normalizeHost(normalized))) {
            InetAddress[] resolved = InetAddress.getAllByName(normalized);
            if (resolved == null || resolved.length == 0) throw new IOException("Empty DNS result");
            ArrayList<InetAddress> systemAddresses = new ArrayList<>(resolved.length);
            ArrayList<InetAddress> systemFallback = new ArrayList<>();
            for (InetAddress address : resolved) {
                // IPv4 first, everything else after it.
                if (address != null) {
                    if (address instanceof Inet4Address) systemAddresses.add(address);
                    else systemFallback.add(address);
                }
            }
            systemAddresses.addAll(systemFallback);
            if (systemAddresses.isEmpty()) throw new IOException("Empty DNS result");
            return new FlaggedList(systemAddresses, false);
        }
        long hitNow = System.currentTimeMillis();
        TimedList cachedEntry = cache.get(normalized);
        // Lock-free fast path: a live cache entry is used without taking the host lock.
        if (cachedEntry != null && cachedEntry.expiresAt > hitNow) {
            if (cachedEntry.items.isEmpty()) {
                // A cached DoH failure goes straight to the fallback lookup.
                return new FlaggedList(fallbackLookup(normalized, -1L), false);
            }
            return new FlaggedList(mergeStaticAddresses(normalized, cachedEntry.items), true);
        }
        // Only one thread per host runs the DoH round. Others wait here, then re-check the cache
        // the first thread may have filled.
        Object lock = lookupLocks.computeIfAbsent(normalized, key -> new Object());
        synchronized (lock) {
            long now = System.currentTimeMillis();
            TimedList entry = cache.get(normalized);
            if (entry != null && entry.expiresAt > now) {
                if (entry.items.isEmpty()) return new FlaggedList(fallbackLookup(normalized, -1L), false);
                return new FlaggedList(mergeStaticAddresses(normalized, entry.items), true);
            }
            long dohStartMs = System.currentTimeMillis();
            TimedArrayList dohAnswer = queryDoh(normalized);
            long dohEndMs = System.currentTimeMillis();
            long dohElapsedMs = Math.max(0L, dohEndMs - dohStartMs);
            if (dohAnswer != null && !dohAnswer.items.isEmpty()) {
                // DoH succeeded but took at least 1.2 s: report it as slow.
                if (dohElapsedMs >= 1200L) {
                    final ActivityEventHandler sink = diagnostics;
                    if (sink != null) {
                        try { sink.reportDnsResolve("slow_doh", "DOH_SLOW", Math.max(0L, dohElapsedMs)); } catch (RuntimeException ignored) {}
                    }
                }
                // Cache for the DNS TTL, clamped to 30 s .. 5 min.
                long ttlMs = Math.max(
                        30000L,
                        Math.min(
                                300000L,
                                dohAnswer.ttlSeconds * 1000L
                        )
                );
                // Example: a TTL of 10 s is raised to 30 s and one of 3600 s is cut to 300 s,
                // counted from when the query ended. The list is copied and wrapped unmodifiable
                // before caching. A fresh answer returns with the flag false; only cache hits set
                // it.
                List<InetAddress> immutable = Collections.unmodifiableList(new ArrayList<>(dohAnswer.items));
                cache.put(normalized, new TimedList(immutable, dohEndMs + ttlMs));
                return new FlaggedList(mergeStaticAddresses(normalized, immutable), false);
            }
            // With no servers configured, nothing is cached, so every call repeats the system
            // fallback.
            if (!servers.isEmpty()) {
                // Remember the DoH failure for 15 s.
                cache.put(normalized, new TimedList(Collections.emptyList(), dohEndMs + 15000L));
            }
            // The real, non-negative elapsed time lets fallbackLookup report the outcome. The
            // cached-failure paths pass -1 and report nothing.
            return new FlaggedList(fallbackLookup(normalized, dohElapsedMs), false);
        }
    }

    // 所有服务器都失败或没有可用地址时返回 null。
    public final TimedArrayList queryDoh(String host) {
        // Builds one DNS A query for the host and posts it to each server at most once, wrapping
        // around the list.
        final List<String> snapshot = servers;
        final int serverCount = snapshot.size();
        if (serverCount == 0) return null;
        final int queryId = nextQueryId.getAndIncrement();
        String normalized = normalizeHost(host);
        ByteArrayOutputStream stream = new ByteArrayOutputStream(64);
        // Header: the query id in big-endian, flags with only recursion desired, then four 16-bit
        // counts.
        stream.write((queryId >>> 8) & 0xff);
        stream.write(queryId & 0xff);
        // Recursion desired.
        stream.write(0x01);
        stream.write(0x00);
        // QDCOUNT=1, ANCOUNT=NSCOUNT=ARCOUNT=0.
        stream.write(0x00);
        stream.write(0x01);
        stream.write(0x00);
        stream.write(0x00);
        stream.write(0x00);
        stream.write(0x00);
        stream.write(0x00);
        stream.write(0x00);
        // The name goes out as length-prefixed labels. An empty label (as in "a..b") or one over
        // 63 bytes throws IllegalArgumentException, which propagates to the caller.
        for (String label : normalized.split("\\.")) {
            byte[] encoded = label.getBytes(StandardCharsets.US_ASCII);
            if (encoded.length == 0 || encoded.length > 63) {
                throw new IllegalArgumentException("Invalid DNS label");
            }
            stream.write(encoded.length);
            stream.write(encoded, 0, encoded.length);
        }
        // A zero byte ends the name, followed by QTYPE A and QCLASS IN, two bytes each.
        stream.write(0x00);
        stream.write((DNS_TYPE_A >>> 8) & 0xff);
        stream.write(DNS_TYPE_A & 0xff);
        stream.write((DNS_CLASS_IN >>> 8) & 0xff);
        stream.write(DNS_CLASS_IN & 0xff);
        final byte[] query = stream.toByteArray();
        final AtomicInteger cursor = nextServerIndex;
        // Example: with 4 servers and the last success at index 2, the order is 2, 3, 0, 1.
        // floorMod keeps a negative stored value in range.
        final int start = Math.floorMod(cursor.get(), serverCount);
        for (int i = 0; i < serverCount; i++) {
            final int index = (start + i) % serverCount;
            try {
                final String endpoint = snapshot.get(index);
                final byte[] response = DohClient.postDnsMessage(endpoint, query);
                final TimedArrayList parsed = parseDnsResponse(response);
                // An answer with no usable public A record counts as a failure, so the next server
                // is tried. Any exception from the post or the parse is swallowed the same way.
                if (!parsed.items.isEmpty()) {
                    // The server that answered becomes the starting point of the next query.
                    cursor.set(index);
                    return parsed;
                }
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    // 解析失败时抛出，由调用方换下一个服务器或退到系统 DNS。
    public static TimedArrayList parseDnsResponse(byte[] response) throws IOException {
        if (response == null || response.length < 12) {
            throw new IOException("DNS response too short");
        }
        // Bit 0x8000 is QR, set in responses, and the low four bits are RCODE.
        int flags = ((response[2] & 0xff) << 8) | (response[3] & 0xff);
        int rcode = flags & 0x0f;
        if ((flags & 0x8000) == 0 || rcode != 0) {
            // Not a response, or an error such as NXDOMAIN/SERVFAIL.
            throw new IOException("DNS error rcode=" + rcode);
        }
        int questions = ((response[4] & 0xff) << 8) | (response[5] & 0xff);
        int answers = ((response[6] & 0xff) << 8) | (response[7] & 0xff);
        int offset = 12;
        for (int i = 0; i < questions; i++) {
            // Each question is a name followed by 4 bytes of type and class.
            offset = skipDnsName(response, offset) + 4;
            if (offset > response.length) throw new IOException("Truncated DNS question");
        }
        ArrayList<InetAddress> addresses = new ArrayList<>();
        long minTtl = Long.MAX_VALUE;
        // Each answer record is a name, a 2-byte type, a 2-byte class, a 4-byte TTL, a 2-byte data
        // length, then the data. CNAME and other record types are skipped by their length.
        for (int i = 0; i < answers; i++) {
            int nameEnd = skipDnsName(response, offset);
            if (nameEnd + 10 > response.length) throw new IOException("Truncated DNS answer header");
            int type = ((response[nameEnd] & 0xff) << 8) | (response[nameEnd + 1] & 0xff);
            int dnsClass = ((response[nameEnd + 2] & 0xff) << 8) | (response[nameEnd + 3] & 0xff);
            // Read as an unsigned 32-bit value into a long.
            long ttl = (((long) response[nameEnd + 4] & 0xff) << 24)
                    | (((long) response[nameEnd + 5] & 0xff) << 16)
                    | (((long) response[nameEnd + 6] & 0xff) << 8)
                    | ((long) response[nameEnd + 7] & 0xff);
            int rdLength = ((response[nameEnd + 8] & 0xff) << 8) | (response[nameEnd + 9] & 0xff);
            int dataStart = nameEnd + 10;
            offset = dataStart + rdLength;
            if (offset > response.length) throw new IOException("Truncated DNS rdata");
            if (type == DNS_TYPE_A && dnsClass == DNS_CLASS_IN && rdLength == 4) {
                byte[] raw = Arrays.copyOfRange(response, dataStart, dataStart + 4);
                InetAddress address = InetAddress.getByAddress(raw);
                // Only public IPv4 addresses are kept, and only their TTLs count toward the
                // minimum.
                if (isPublicIpv4(address)) {
                    addresses.add(address);
                    if (ttl < minTtl) minTtl = ttl;
                }
            }
        }
        // With no kept address, the TTL defaults to 60 s. The empty list still makes queryDoh try
        // the next server.
        if (minTtl == Long.MAX_VALUE) minTtl = 60L;
        return new TimedArrayList(addresses, minTtl);
    }

    /**
     * Returns the offset just past a name without following compression pointers. Example: bytes 3
     * 'w' 'w' 'w' 0 starting at offset 12 return 17, and a pointer at offset 12 returns 14.
     */
    public static int skipDnsName(byte[] response, int offset) throws IOException {
        int labels = 0;
        while (offset < response.length) {
            int length = response[offset] & 0xff;
            if (length == 0) {
                return offset + 1;
            }
            if ((length & 0xc0) == 0xc0) {
                // Compression pointer: two bytes end the name.
                offset += 2;
                if (offset > response.length) throw new IOException("Truncated DNS pointer");
                return offset;
            }
            // The top-bit patterns 01 and 10 are reserved label types and are rejected.
            if ((length & 0xc0) != 0) throw new IOException("Invalid DNS label");
            offset += 1 + length;
            labels++;
            // Bounds the walk over a malformed name.
            if (labels > 128) throw new IOException("DNS name too long");
        }
        throw new IOException("Unterminated DNS name");
    }

    // 系统 DNS 的公网 IPv4 结果与静态地址合并；dohElapsedMs 为负时不上报诊断。
    public final ArrayList<InetAddress> fallbackLookup(String host, long dohElapsedMs) throws IOException {
        List<InetAddress> system = new ArrayList<>();
        // System DNS errors are swallowed, so the static addresses can still be returned.
        try {
            InetAddress[] resolved = InetAddress.getAllByName(host);
            if (resolved != null) {
                for (InetAddress address : resolved) {
                    if (isPublicIpv4(address)) system.add(address);
                }
            }
        } catch (IOException ignored) {
        }
        try {
            // mergeStaticAddresses throws only when both lists are empty, which is reported below
            // as ALL_FAILED.
            ArrayList<InetAddress> merged = mergeStaticAddresses(host, system);
            // Report whether the static addresses or the system DNS served the lookup.
            if (dohElapsedMs >= 0L) {
                // An empty system result means only static addresses came back.
                final boolean usedStatic = system.isEmpty();
                final String stage = usedStatic ? "fallback_static" : "fallback_system";
                final String status = usedStatic ? "DOH_AND_SYS_FAILED" : "DOH_FAILED";
                final ActivityEventHandler sink = diagnostics;
                if (sink != null) { try { sink.reportDnsResolve(stage, status, Math.max(0L, dohElapsedMs)); } catch (RuntimeException ignored) {} }
            }
            return merged;
        } catch (IOException failure) {
            if (dohElapsedMs >= 0L) {
                final ActivityEventHandler sink = diagnostics;
                if (sink != null) { try { sink.reportDnsResolve("failed", "ALL_FAILED", Math.max(0L, dohElapsedMs)); } catch (RuntimeException ignored) {} }
            }
            throw failure;
        }
    }

    // 只把 literal 静态 IP 合入给定地址，不触发 DNS 查询。
    public final ArrayList<InetAddress> mergeStaticAddresses(String host, List<InetAddress> remote) throws IOException {
        // LinkedHashSet keeps the remote addresses first and drops duplicate static ones.
        Set<InetAddress> merged = new LinkedHashSet<>(remote);
        List<String> staticAddresses = staticHosts.get(host);
        if (staticAddresses != null) {
            for (String staticAddress : staticAddresses) {
                InetAddress literal = null;
                if (staticAddress != null) {
                    // Only dotted four-part decimal text is used; anything else, including IPv6
                    // text or a part over 255, is skipped silently. Static literals are not
                    // filtered by isPublicIpv4.
                    String[] parts = staticAddress.split("\\.");
                    if (parts.length == 4) {
                        byte[] bytes = new byte[4];
                        try {
                            boolean valid = true;
                            for (int i = 0; i < 4; i++) {
                                int part = Integer.parseInt(parts[i]);
                                if (part < 0 || part > 255) {
                                    valid = false;
                                    break;
                                }
                                bytes[i] = (byte) part;
                            }
                            if (valid) {
                                // getByAddress(byte[]) wraps an IPv4 literal directly; no DNS lookup.
                                literal = InetAddress.getByAddress(bytes);
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }
                if (literal != null) merged.add(literal);
            }
        }
        // Reached when a table host has no valid static literal and the given list is empty.
        if (merged.isEmpty()) throw new IOException("Unable to resolve host: " + host);
        return new ArrayList<>(merged);
    }
}
