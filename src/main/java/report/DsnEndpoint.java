package report;

/**
 * A parsed DSN: the DSN text, its public key, the envelope URL built from it, and the
 * X-Sentry-Auth header value that goes with each envelope.
 */
public final class DsnEndpoint {
    public final String dsn;
    public final String publicKey;
    public final String url;
    public final String authHeader;

    public DsnEndpoint(String dsn, String publicKey, String envelopeUrl) {
        this.dsn = dsn;
        this.publicKey = publicKey;
        this.url = envelopeUrl;
        this.authHeader = "Sentry sentry_version=7, sentry_key=" + publicKey
                + ", sentry_client=app-android/1.0.10-beta.23";
    }
}
