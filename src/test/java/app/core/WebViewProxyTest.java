/*
 * Tests the networking that starts with MainActivity. WebViewProxy publishes a LocalDnsProxy in a
 * static field once it is up; https URLs of the app's hosts are routed through it, while the stub
 * server's URL and plain http go direct. The proxy's DohResolver asks DNS over HTTPS and caches
 * answers per host. Tests start the proxy through StartApp.launch, poll with waitFor until the
 * field is set, then talk to its loopback ServerSocket. A NetworkWatcher of kind 2 is driven by
 * hand to show link and network changes reapplying the proxy state.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.ProxyInfo;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import land.deepseek.app.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;

import stubs.StartApp;
import stubs.StubServer;

/** DNS over HTTPS, the loopback CONNECT proxy and the proxy state, from MainActivity's start. */
@RunWith(RobolectricTestRunner.class)
public class WebViewProxyTest {
    /**
     * An https URL on an app host, expected to go through the local proxy unless a system proxy is
     * set.
     */
    static final String APP_URL = "https://download.example/beta/android/latest.json";
    Application app;
    StubServer other;

    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        StartApp.configure(app);
    }

    @After
    public void trustTheStubAgain() throws Exception {
        if (other != null) {
            other.close();
            // The second server's trust replaced the main stub's, so it is restored for later
            // tests.
            StartApp.server().trustInThisJvm();
        }
    }

    @Test
    public void runWhenReadyRunsItsTaskOnceTheProxyIsUpAndProxyForPicksTheAppHosts() throws Exception {
        LocalDnsProxy[] seen = {null};
        WebViewProxy.runWhenReady(app, () -> seen[0] = WebViewProxy.proxyServer);
        // The task has not run yet, so runWhenReady defers it until the proxy is up.
        assertEquals(null, seen[0]);
        waitFor(() -> seen[0] != null);
        assertTrue(seen[0].isOpen());
        // Ready now: MainActivity's start page is loaded at once.
        MainActivity activity = StartApp.launch(null).get();
        // With the proxy ready, the start page's load is not deferred.
        assertNotNull(activity.webView.getUrl());
        assertEquals(local(seen[0]), WebViewProxy.proxyFor(APP_URL));
        assertEquals(local(seen[0]), WebViewProxy.proxyFor("https://web.nimbus.example/beta/index.html"));
        // The stub server's own URL and plain http bypass the proxy.
        assertEquals(Proxy.NO_PROXY, WebViewProxy.proxyFor(StartApp.server().base() + "/beta/api/telemetry"));
        assertEquals(Proxy.NO_PROXY, WebViewProxy.proxyFor("http://download.example/beta/android/latest.json"));
    }

    @Test
    public void aStaticHostResolvesThroughDohAndIsCachedForItsTtl() throws Exception {
        DohResolver resolver = startProxy().resolver;
        // Mixed case and a trailing dot are normalised; the DoH answer comes first, then the
        // static address.
        FlaggedList first = resolver.resolve("Web.Nimbus.Example.");
        assertEquals("[/93.184.216.34, /127.0.0.1]", first.items.toString());
        assertFalse(first.fromCache);
        long ttl = resolver.cache.get("web.nimbus.example").expiresAt - System.currentTimeMillis();
        // The DoH record's 120 s TTL leaves between 110 and 120 s on the cache entry.
        assertTrue(ttl > 110_000 && ttl <= 120_000);
        assertTrue(resolver.resolve("web.nimbus.example").fromCache);
        // Replacing the entry with one that expired a millisecond ago forces a new query.
        resolver.cache.put("web.nimbus.example", new TimedList(first.items, System.currentTimeMillis() - 1));
        assertFalse("an expired answer is asked again", resolver.resolve("web.nimbus.example").fromCache);
    }

    @Test
    public void privateAndLoopbackAnswersAreRefusedAndTheStaticAddressServes() throws Exception {
        Path data = Files.createTempDirectory("doh");
        Files.writeString(data.resolve("hosts"), "web.nimbus.example 127.0.0.1 120\nweb.nimbus.example 10.0.0.8 120\n");
        other = StubServer.start(data);
        other.trustInThisJvm();
        setting("doh_urls", other.base() + "/dns-query");
        DohResolver resolver = startProxy().resolver;
        assertEquals("[/127.0.0.1]", resolver.resolve("web.nimbus.example").items.toString());
        TimedList failure = resolver.cache.get("web.nimbus.example");
        assertTrue(failure.items.isEmpty());
        long left = failure.expiresAt - System.currentTimeMillis();
        // The failed lookup is cached as an empty list for 10 to 15 s.
        assertTrue(left > 10_000 && left <= 15_000);
    }

    @Test
    public void theProxyTunnelsConnectToAStaticHostAndRefusesTheRest() throws Exception {
        setting("doh_urls", ""); // no DoH: the static address 127.0.0.1 serves
        int proxy = startProxy().serverSocket.getLocalPort();
        // The tunnel target is a loopback server on 443 or 80, the ports a CONNECT may reach.
        try (ServerSocket upstream = upstream(); Socket client = new Socket("127.0.0.1", proxy)) {
            Thread echo = new Thread(() -> {
                try (Socket s = upstream.accept()) {
                    String line = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
                    s.getOutputStream().write(("pong " + line + "\n").getBytes(StandardCharsets.US_ASCII));
                } catch (IOException ignored) {
                }
            });
            echo.start();
            OutputStream out = client.getOutputStream();
            out.write(("CONNECT web.nimbus.example:" + upstream.getLocalPort() + " HTTP/1.1\r\nHost: x\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.US_ASCII));
            assertEquals("HTTP/1.1 200 Connection Established", in.readLine());
            // The status line is followed by an empty line; after that, bytes are relayed both
            // ways.
            assertEquals("", in.readLine());
            out.write("ping\n".getBytes(StandardCharsets.US_ASCII));
            assertEquals("pong ping", in.readLine());
            echo.join(5000);
        }
        // Only CONNECT is accepted; a port outside the allowed ones, a missing port and an empty
        // request line each get their own status.
        assertEquals("HTTP/1.1 405 Method Not Allowed", ask(proxy, "GET http://web.nimbus.example/ HTTP/1.1\r\n\r\n"));
        assertEquals("HTTP/1.1 403 Forbidden", ask(proxy, "CONNECT web.nimbus.example:8443 HTTP/1.1\r\n\r\n"));
        assertEquals("HTTP/1.1 403 Forbidden", ask(proxy, "CONNECT web.nimbus.example HTTP/1.1\r\n\r\n"));
        assertEquals("HTTP/1.1 400 Bad Request", ask(proxy, "\r\n\r\n"));
    }

    @Test
    public void aNetworkChangeReappliesTheProxyState() throws Exception {
        LocalDnsProxy proxy = startProxy();
        NetworkWatcher watcher = null;
        for (ConnectivityManager.NetworkCallback c : shadowOf(app.getSystemService(ConnectivityManager.class)).getNetworkCallbacks()) {
            // Several NetworkWatcher callbacks may be registered; the one of kind 2 reapplies the
            // proxy state.
            if (c instanceof NetworkWatcher && ((NetworkWatcher) c).kind == 2) watcher = (NetworkWatcher) c;
        }
        LinkProperties systemProxy = new LinkProperties();
        systemProxy.setHttpProxy(ProxyInfo.buildDirectProxy("proxy.lan", 3128));
        watcher.onLinkPropertiesChanged(ShadowNetwork.newInstance(1), systemProxy);
        idle();
        // A system HTTP proxy on the link makes app URLs go direct; clearing it below restores the
        // local proxy.
        assertEquals(Proxy.NO_PROXY, WebViewProxy.proxyFor(APP_URL));
        watcher.onLinkPropertiesChanged(ShadowNetwork.newInstance(1), new LinkProperties());
        idle();
        assertEquals(local(proxy), WebViewProxy.proxyFor(APP_URL));
        // Another network: the cached answers go, and a proxy that has closed is started again.
        proxy.resolver.cache.put("web.nimbus.example", new TimedList(Collections.emptyList(), Long.MAX_VALUE));
        proxy.close();
        watcher.onAvailable(ShadowNetwork.newInstance(1));
        // Two networks in a row, the second different, clear the cache and restart the closed
        // proxy.
        watcher.onAvailable(ShadowNetwork.newInstance(2));
        assertTrue(proxy.resolver.cache.isEmpty());
        // The restart runs in the background, so this polls until a new, open proxy is published.
        waitFor(() -> WebViewProxy.proxyServer != proxy && WebViewProxy.proxyServer.isOpen());
        assertEquals(local(WebViewProxy.proxyServer), WebViewProxy.proxyFor(APP_URL));
    }

    /** MainActivity's start runs the proxy's start; returns the proxy once it is published. */
    LocalDnsProxy startProxy() throws Exception {
        StartApp.launch(null);
        // The proxy starts asynchronously after launch; the static field stays null until it is
        // up.
        waitFor(() -> WebViewProxy.proxyServer != null);
        return WebViewProxy.proxyServer;
    }

    void setting(String key, String value) {
        ThemeUtils.getPreferences(app).edit().putString(key, value).commit();
    }

    static Proxy local(LocalDnsProxy proxy) {
        return new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", proxy.serverSocket.getLocalPort()));
    }

    /** A server where the tunnel may lead: 127.0.0.1 on 443, else on 80 (binding them needs root). */
    static ServerSocket upstream() throws IOException {
        InetAddress loopback = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
        try {
            // Backlog 1 on loopback only; if 443 cannot be bound, port 80 is tried.
            return new ServerSocket(443, 1, loopback);
        } catch (IOException busy) {
            return new ServerSocket(80, 1, loopback);
        }
    }

    static String ask(int port, String request) throws IOException {
        try (Socket s = new Socket("127.0.0.1", port)) {
            s.getOutputStream().write(request.getBytes(StandardCharsets.US_ASCII));
            // Only the status line is read, which is all the refusal checks compare.
            return new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII)).readLine();
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about 5 s, idling the main looper each round so posted work
        // runs; the final assert fails if the condition never held.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
