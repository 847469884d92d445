/*
 * Stand-in for the chat web page inside the app's WebView, which Robolectric can't render: it
 * plays the renderer's and the page's part and nothing more. It reports page start and finish to
 * the WebViewClient (fetching the document through shouldInterceptRequest, and running the
 * bundled shell-reset page's request and redirect), answers the legacy bridge handshake, posts
 * messages on the bridge port as the page's LandApp / LandNative / LandNotify / LandPhone /
 * LandHistory objects do, and prints every reply, evaluated script, loaded URL, posted
 * notification, started service and started activity.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PageStandIn {
    /** WebView shadow that keeps every loaded URL and evaluated script, with its callback. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        public final List<String> loaded = new ArrayList<>();
        public final List<String> scripts = new ArrayList<>();
        public final List<ValueCallback<String>> callbacks = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url, Map<String, String> headers) {
            super.loadUrl(url, headers);
            loaded.add(url);
        }

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            super.evaluateJavascript(script, callback);
            scripts.add(script);
            callbacks.add(callback);
        }
    }

    public final WebView webView;
    /** Replies the page received, as {"channel":…,"data":…} texts. */
    public final List<String> replies = new ArrayList<>();
    private final PrintStream out;
    private final Application app = RuntimeEnvironment.getApplication();
    private RoboWebMessagePort port;
    private int scriptsSeen;
    private int urlsSeen;
    private final Set<String> notificationsSeen = new HashSet<>();
    private final Map<String, ServiceController<?>> services = new HashMap<>();
    private int startId;

    public PageStandIn(WebView webView, PrintStream out) {
        this.webView = webView;
        this.out = out;
    }

    public static RecordingWebView recorder(WebView webView) {
        return (RecordingWebView) Shadow.extract(webView);
    }

    /** Loads the WebView's current URL as the renderer would, then runs the page's part. */
    public void open() {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        String url = webView.getUrl();
        client.onPageStarted(webView, url, null);
        client.shouldInterceptRequest(webView, request("GET", url, true, new HashMap<>()));
        client.onPageFinished(webView, url);
        idle();
        Uri uri = Uri.parse(url);
        if (uri.getPath() != null && uri.getPath().endsWith("/land-shell-reset")) {
            // The bundled reset page's script: POST land-shell-reset, then go to "next".
            Map<String, String> headers = new HashMap<>();
            headers.put("X-Land-Shell", "network");
            client.shouldInterceptRequest(webView, request("POST", url.substring(0, url.indexOf('?')), false, headers));
            String next = uri.getQueryParameter("next");
            if (next != null && Uri.parse(next).getHost().equals(uri.getHost())) {
                webView.loadUrl(next);
                idle();
                open();
            }
        }
    }

    /** Posts one message on the bridge port, as window[channel].postMessage(json) does. */
    public void post(String channel, String json) throws Exception {
        if (port == null) throw new IllegalStateException("no bridge port: the handshake did not run");
        String message = new JSONObject().put("channel", channel).put("data", json).toString();
        out.println("> " + channel + " " + json);
        port.postMessage(new WebMessage(message));
        idle();
    }

    /**
     * Runs the main looper, answers the scripts the app evaluated (a page script returns nothing,
     * so each callback gets "null"), takes the bridge port the app hands over after the
     * handshake, and prints what happened.
     */
    public void idle() {
        RecordingWebView rec = recorder(webView);
        for (int round = 0; round < 20; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean more = false;
            while (scriptsSeen < rec.scripts.size()) {
                String script = rec.scripts.get(scriptsSeen);
                ValueCallback<String> callback = rec.callbacks.get(scriptsSeen++);
                out.println("script " + shorten(script));
                if (callback != null) {
                    callback.onReceiveValue("null");
                    more = true;
                }
            }
            List<RoboWebMessagePort[]> ports = shadowOf(webView).getCreatedPorts();
            if (!ports.isEmpty() && ports.get(ports.size() - 1)[1] != port) {
                port = ports.get(ports.size() - 1)[1];
                port.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
                    @Override
                    public void onMessage(WebMessagePort p, WebMessage message) {
                        replies.add(message.getData());
                        out.println("reply " + message.getData());
                    }
                });
                out.println("bridge port connected");
            }
            if (!more) break;
        }
        while (urlsSeen < rec.loaded.size()) out.println("load " + rec.loaded.get(urlsSeen++));
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            String key = n.getChannelId() + "|" + n.extras.getCharSequence(Notification.EXTRA_TITLE) + "|" + n.extras.getCharSequence(Notification.EXTRA_TEXT);
            if (notificationsSeen.add(key)) out.println("notification " + key);
        }
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Android creates the service and hands it each start intent.
            out.println("service " + intent);
            try {
                ServiceController<?> service = services.get(intent.getComponent().getClassName());
                if (service == null) {
                    service = Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent).create();
                    services.put(intent.getComponent().getClassName(), service);
                }
                service.withIntent(intent).startCommand(0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) out.println("activity " + intent);
    }

    private static String shorten(String s) {
        String one = s.replace('\n', ' ');
        return one.length() > 160 ? one.substring(0, 160) + "…(" + one.length() + " chars)" : one;
    }

    public static WebResourceRequest request(String method, String url, boolean mainFrame, Map<String, String> headers) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return headers; }
        };
    }
}
