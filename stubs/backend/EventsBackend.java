/*
 * Stand-in for the events backend that Configuration.Env points at (events.telemetry.example,
 * events-pre.telemetry.example), which cannot be reached from here. It runs on the JDK alone:
 * HTTPS on port 443 with the self-signed certificate in stubs/backend.p12, reached through
 * stubs/hosts. A POST to "/" answers the remote configuration with the two submit links; a POST
 * to a submit link stores each event of its body. Run on its own with:
 *   java stubs/backend/EventsBackend.java
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class EventsBackend {

    /** Rels of the submit links, as the library reads them from the configuration. */
    public static final String REL_SUBMIT = "http://a42.ixvoza.com/rels/sec/submit-events";
    public static final String REL_SUBMIT_ANONYMOUSLY = "http://a42.ixvoza.com/rels/sec/submit-events-anonymously";
    public static final String PATH_SUBMIT = "/sec/submit-events";
    public static final String PATH_SUBMIT_ANONYMOUSLY = "/sec/submit-events-anonymously";

    /** One event as received, with the request it came in: user, region, identifiers and application. */
    public record Received(String path, Map<String, Object> request, Map<String, Object> payload) {
    }

    private record Failure(int status, Long retryAfterSeconds) {
    }

    private static EventsBackend sRunning;

    private final boolean mVerbose;
    private final List<Received> mEvents = new CopyOnWriteArrayList<>();
    private final AtomicInteger mConfigRequests = new AtomicInteger();
    private final AtomicReference<Failure> mNextFailure = new AtomicReference<>();

    private EventsBackend(final boolean verbose) {
        mVerbose = verbose;
    }

    public static void main(final String[] args) throws Exception {
        start(args.length > 0 ? args[0] : "stubs/backend.p12", true);
        System.out.println("Events backend stand-in listening on https://0.0.0.0:443");
    }

    /**
     * Starts the stand-in once per JVM on port 443, or returns the running one.
     */
    public static synchronized EventsBackend start(final String keyStore, final boolean verbose) throws Exception {
        if (sRunning != null) {
            return sRunning;
        }
        final KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            ks.load(in, "changeit".toCharArray());
        }
        final KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        final SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        final EventsBackend backend = new EventsBackend(verbose);
        final HttpsServer server = HttpsServer.create(new InetSocketAddress(443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", backend::handle);
        server.start();
        sRunning = backend;
        return backend;
    }

    /** Events received so far, in order. */
    public List<Received> events() {
        return mEvents;
    }

    /** Number of configuration requests answered so far. */
    public int configRequests() {
        return mConfigRequests.get();
    }

    /** Forgets what was received and any failure still to come. */
    public void clear() {
        mEvents.clear();
        mConfigRequests.set(0);
        mNextFailure.set(null);
    }

    /** Answers the next request with this status and, if not null, a Retry-After in seconds. */
    public void failNext(final int status, final Long retryAfterSeconds) {
        mNextFailure.set(new Failure(status, retryAfterSeconds));
    }

    private void handle(final HttpExchange exchange) throws IOException {
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
            }

            final Failure failure = mNextFailure.getAndSet(null);
            if (failure != null) {
                if (failure.retryAfterSeconds() != null) {
                    exchange.getResponseHeaders().set("Retry-After", String.valueOf(failure.retryAfterSeconds()));
                }
                send(exchange, failure.status(), "");
                return;
            }

            final Map<?, ?> request;
            try {
                request = (Map<?, ?>) new Json(new String(body, StandardCharsets.UTF_8)).parse();
            } catch (RuntimeException e) {
                send(exchange, 400, "{\"error\":\"body is not a JSON object\"}");
                return;
            }

            final String path = exchange.getRequestURI().getPath();
            if (path.isEmpty() || path.equals("/")) {
                mConfigRequests.incrementAndGet();
                final String base = "https://" + exchange.getRequestHeaders().getFirst("Host");
                exchange.getResponseHeaders().set("Cache-Control", "max-age=86400");
                send(exchange, 200, "{\"links\":{\"" + REL_SUBMIT + "\":{\"href\":\"" + base + PATH_SUBMIT + "\"},\""
                        + REL_SUBMIT_ANONYMOUSLY + "\":{\"href\":\"" + base + PATH_SUBMIT_ANONYMOUSLY + "\"}}}");
            } else if (path.equals(PATH_SUBMIT) || path.equals(PATH_SUBMIT_ANONYMOUSLY)) {
                if (!(request.get("events") instanceof List<?> events)) {
                    send(exchange, 400, "{\"error\":\"no events array\"}");
                    return;
                }
                for (final Object event : events) {
                    @SuppressWarnings("unchecked")
                    final Received received = new Received(path, (Map<String, Object>) request, (Map<String, Object>) event);
                    mEvents.add(received);
                    if (mVerbose) {
                        System.out.println("event user[" + request.get("user") + "] region[" + request.get("region")
                                + "] " + received.payload());
                    }
                }
                send(exchange, 200, "{}");
            } else {
                send(exchange, 404, "");
            }
        } finally {
            exchange.close();
        }
    }

    private static void send(final HttpExchange exchange, final int status, final String body) throws IOException {
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            exchange.getResponseBody().write(bytes);
        }
    }

    /** Minimal JSON reader: objects, arrays, strings, numbers, true, false and null. */
    private static final class Json {
        private final String mText;
        private int mPos;

        Json(final String text) {
            mText = text;
        }

        Object parse() {
            final Object value = value();
            skipSpace();
            if (mPos != mText.length()) {
                throw new IllegalArgumentException("Trailing text at " + mPos);
            }
            return value;
        }

        private Object value() {
            skipSpace();
            final char c = mText.charAt(mPos);
            if (c == '{') {
                final Map<String, Object> map = new LinkedHashMap<>();
                mPos++;
                skipSpace();
                if (peek('}')) {
                    return map;
                }
                do {
                    skipSpace();
                    expect('"');
                    final String key = string();
                    skipSpace();
                    expect(':');
                    map.put(key, value());
                    skipSpace();
                } while (peek(','));
                expect('}');
                return map;
            }
            if (c == '[') {
                final List<Object> list = new ArrayList<>();
                mPos++;
                skipSpace();
                if (peek(']')) {
                    return list;
                }
                do {
                    list.add(value());
                    skipSpace();
                } while (peek(','));
                expect(']');
                return list;
            }
            if (c == '"') {
                mPos++;
                return string();
            }
            final int start = mPos;
            while (mPos < mText.length() && "{}[],: \t\r\n\"".indexOf(mText.charAt(mPos)) < 0) {
                mPos++;
            }
            final String word = mText.substring(start, mPos);
            switch (word) {
                case "true":
                    return Boolean.TRUE;
                case "false":
                    return Boolean.FALSE;
                case "null":
                    return null;
                default:
                    return Double.valueOf(word);
            }
        }

        private String string() {
            final StringBuilder sb = new StringBuilder();
            while (true) {
                final char c = mText.charAt(mPos++);
                if (c == '"') {
                    return sb.toString();
                }
                if (c != '\\') {
                    sb.append(c);
                    continue;
                }
                final char e = mText.charAt(mPos++);
                switch (e) {
                    case 'n':
                        sb.append('\n');
                        break;
                    case 't':
                        sb.append('\t');
                        break;
                    case 'r':
                        sb.append('\r');
                        break;
                    case 'b':
                        sb.append('\b');
                        break;
                    case 'f':
                        sb.append('\f');
                        break;
                    case 'u':
                        sb.append((char) Integer.parseInt(mText.substring(mPos, mPos + 4), 16));
                        mPos += 4;
                        break;
                    default:
                        sb.append(e);
                }
            }
        }

        private void skipSpace() {
            while (mPos < mText.length() && Character.isWhitespace(mText.charAt(mPos))) {
                mPos++;
            }
        }

        private boolean peek(final char c) {
            if (mPos < mText.length() && mText.charAt(mPos) == c) {
                mPos++;
                return true;
            }
            return false;
        }

        private void expect(final char c) {
            if (!peek(c)) {
                throw new IllegalArgumentException("Expected '" + c + "' at " + mPos);
            }
        }
    }
}
