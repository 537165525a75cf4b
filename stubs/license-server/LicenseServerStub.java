/*
 * STAND-IN for the licence / relay server (not the real service).
 *
 * A small HTTP server on a loopback port that refuses every request:
 *   POST /api/license/validate -> 403 {"valid":false,"reason":"..."}
 *   any other path (activate, public-key, relay push/pull/ack, usage report) -> 403
 * It never accepts a key. Each request is printed to stdout.
 *
 * Run (JDK 17, no build step):  java stubs/license-server/LicenseServerStub.java [port]   (default 18090)
 * Point the program at it:       --app.relay.license-server-url=http://127.0.0.1:18090
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LicenseServerStub {

    static final String REASON = "유효하지 않은 라이선스 키입니다. (라이선스 서버 스탠드인: 모든 키를 거부합니다)";

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18090;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", LicenseServerStub::handle);
        server.start();
        System.out.println("[license-stub] listening on http://127.0.0.1:" + port + " (refuses everything)");
    }

    private static void handle(HttpExchange ex) throws IOException {
        try (ex) {
            ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getPath();
            System.out.println("[license-stub] " + ex.getRequestMethod() + " " + path + " -> 403");
            String body = path.equals("/api/license/validate")
                    ? "{\"valid\":false,\"reason\":\"" + REASON + "\"}"
                    : "{\"error\":\"forbidden\",\"reason\":\"" + REASON + "\"}";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(403, bytes.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(bytes);
            }
        }
    }
}
