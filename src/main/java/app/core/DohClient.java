/*
 * Sends a DNS query as the body of an HTTPS POST and returns the reply body, capped in size;
 * separately, pads a view by the system bar, keyboard and display cutout insets. The static query
 * method needs no instance, while the insets callback runs on an instance registered as a
 * listener.
 */
package app.core;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Posts binary DNS messages to a DNS-over-HTTPS endpoint. Instances also act as a window-insets
 * listener that pads the view by the insets and consumes them.
 */
public final class DohClient implements OnApplyWindowInsetsListener {
    private static final String HEADER_CONTENT_TYPE = "Content-Type";
    private static final String HEADER_ACCEPT = "Accept";

    private static final String MIME_DNS_MESSAGE = "application/dns-message";
    private static final String METHOD_POST = "POST";

    /**
     * Responses up to exactly 4096 bytes are accepted: after four full 1024-byte reads the total
     * is 4096, and one more byte would make 4097 and throw.
     */
    private static final int MAX_DNS_MESSAGE_BYTES = 4096;

    public final int kind;

    public DohClient(final int kind) {
        this.kind = kind;
    }

    /**
     * POSTs a complete DNS message to the given DoH URL and returns its complete response.
     * Bounding the response keeps an upstream service from making the caller consume an
     * unbounded amount of memory.
     */
    public static byte[] postDnsMessage(String dohUrl, byte[] dnsQuery) throws IOException {
        final URL url = URI.create(dohUrl).toURL();
        // An http URL yields a plain HttpURLConnection, so this cast throws ClassCastException;
        // NO_PROXY bypasses any configured proxy.
        final HttpsURLConnection connection = (HttpsURLConnection) url.openConnection(Proxy.NO_PROXY);
        connection.setRequestMethod(METHOD_POST);
        connection.setDoOutput(true);
        connection.setUseCaches(false);
        // Redirects are not followed, so a 3xx reply reaches the non-200 check below and throws.
        connection.setInstanceFollowRedirects(false);
        // Both timeouts are in milliseconds.
        connection.setConnectTimeout(1500);
        connection.setReadTimeout(1500);
        connection.setRequestProperty(HEADER_CONTENT_TYPE, MIME_DNS_MESSAGE);
        connection.setRequestProperty(HEADER_ACCEPT, MIME_DNS_MESSAGE);
        try {
            // Closing the stream completes the request body before the response code is read.
            try (OutputStream output = connection.getOutputStream()) {
                output.write(dnsQuery);
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("DoH HTTP " + connection.getResponseCode());
            }
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                final byte[] buffer = new byte[1024];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // The limit is checked before writing, so the buffer never grows past the cap.
                    if (output.size() + read > MAX_DNS_MESSAGE_BYTES) {
                        throw new IOException("DoH response too large");
                    }
                    output.write(buffer, 0, read);
                }
                return output.toByteArray();
            }
        } finally {
            // Runs on success and on every exception, including the size and status failures.
            connection.disconnect();
        }
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        final Insets systemInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                | WindowInsetsCompat.Type.ime() | WindowInsetsCompat.Type.displayCutout());
        view.setPadding(systemInsets.left, systemInsets.top, systemInsets.right, systemInsets.bottom);
        // CONSUMED keeps child views from applying these insets again.
        return WindowInsetsCompat.CONSUMED;
    }
}
