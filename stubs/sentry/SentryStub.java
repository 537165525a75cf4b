/*
 * STAND-IN for a Sentry server (not the real service): receives what the Sentry SDK sends.
 *
 * A small HTTP server on a loopback port. Every POST to /api/<project>/envelope/ (or the older
 * /api/<project>/store/) is read, gunzipped when Content-Encoding is gzip, and stored as one file
 * <n>-<event id>.envelope in storeDir. The answer is 200 {"id":"<event id>"}, the event id being the
 * one in the envelope's first (header) line. Other paths answer 404. Each request is printed to stdout.
 *
 * Run (JDK 17, no build step):  java stubs/sentry/SentryStub.java <port> <storeDir>   e.g. 18400 /tmp/sentry-store
 * Point the program at it:       --app.telemetry.enabled=true --app.telemetry.dsn=http://public@127.0.0.1:18400/1
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class SentryStub {

    private static final Pattern PATH = Pattern.compile("^/api/[^/]+/(envelope|store)/?$");
    private static final Pattern EVENT_ID = Pattern.compile("\"event_id\"\\s*:\\s*\"([0-9a-fA-F-]+)\"");
    private static final AtomicInteger COUNT = new AtomicInteger();
    private static Path storeDir;

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: java stubs/sentry/SentryStub.java <port> <storeDir>");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        storeDir = Files.createDirectories(Path.of(args[1]));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", SentryStub::handle);
        server.start();
        System.out.println("[sentry-stub] listening on http://127.0.0.1:" + port + ", storing envelopes in " + storeDir);
    }

    private static void handle(HttpExchange ex) throws IOException {
        try (ex) {
            byte[] raw = ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getPath();
            if (!"POST".equals(ex.getRequestMethod()) || !PATH.matcher(path).matches()) {
                System.out.println("[sentry-stub] " + ex.getRequestMethod() + " " + path + " -> 404");
                answer(ex, 404, "{\"detail\":\"not found\"}");
                return;
            }
            byte[] body = "gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))
                    ? new GZIPInputStream(new ByteArrayInputStream(raw)).readAllBytes()
                    : raw;
            String text = new String(body, StandardCharsets.UTF_8);
            int nl = text.indexOf('\n');
            Matcher m = EVENT_ID.matcher(nl >= 0 ? text.substring(0, nl) : text);
            String eventId = m.find() ? m.group(1).replace("-", "") : UUID.randomUUID().toString().replace("-", "");
            Path file = storeDir.resolve(String.format("%04d-%s.envelope", COUNT.incrementAndGet(), eventId));
            Files.write(file, body);
            System.out.println("[sentry-stub] POST " + path + " (" + body.length + " bytes) -> " + file.getFileName());
            answer(ex, 200, "{\"id\":\"" + eventId + "\"}");
        }
    }

    private static void answer(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
