/*
 * STAND-IN for the dalmelia-export platform's bridge endpoint (not the real service).
 *
 * Takes what CaseAttachmentForwardService sends:
 *   POST /api/customs-sync/bridge/cases/{caseNumber}/attachments
 *        header X-Agent-Token, multipart/form-data with parts "type" and "file"
 * A wrong or missing token gets 401. Otherwise the received file bytes are stored unchanged as
 * <storeDir>/<caseNumber>/<type>-<filename> and the answer is 200 {"stored":...,"size":...}.
 * Each request is printed to stdout.
 *
 * Run (JDK 17, no build step):
 *   java stubs/dalmelia-export/DalmeliaExportStub.java [port] [token] [storeDir]
 *   (defaults: 18091, dev-token, ./dalmelia-export-store)
 * Point the program at it:
 *   --dalmelia.api.base-url=http://127.0.0.1:18091 --dalmelia.api.token=dev-token
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DalmeliaExportStub {

    static final Pattern PATH = Pattern.compile("^/api/customs-sync/bridge/cases/([^/]+)/attachments/?$");

    static String token;
    static Path storeDir;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18091;
        token = args.length > 1 ? args[1] : "dev-token";
        storeDir = Path.of(args.length > 2 ? args[2] : "dalmelia-export-store").toAbsolutePath();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", DalmeliaExportStub::handle);
        server.start();
        System.out.println("[dalmelia-export-stub] listening on http://127.0.0.1:" + port + ", storing under " + storeDir);
    }

    static void handle(HttpExchange ex) throws IOException {
        try (ex) {
            byte[] body = ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getPath();
            System.out.println("[dalmelia-export-stub] " + ex.getRequestMethod() + " " + path + " (" + body.length + " bytes)");
            Matcher m = PATH.matcher(path);
            if (!m.matches()) {
                send(ex, 404, "{\"error\":\"not found\"}");
                return;
            }
            if (!"POST".equals(ex.getRequestMethod())) {
                send(ex, 405, "{\"error\":\"method not allowed\"}");
                return;
            }
            if (!token.equals(ex.getRequestHeaders().getFirst("X-Agent-Token"))) {
                send(ex, 401, "{\"error\":\"invalid agent token\"}");
                return;
            }
            String contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
            if (!contentType.startsWith("multipart/form-data") || !b.find()) {
                send(ex, 400, "{\"error\":\"multipart/form-data expected\"}");
                return;
            }
            Map<String, Part> parts = parseMultipart(body, b.group(1));
            Part file = parts.get("file");
            Part type = parts.get("type");
            if (file == null || type == null) {
                send(ex, 400, "{\"error\":\"parts type and file are required\"}");
                return;
            }
            String typeName = new String(type.content, StandardCharsets.UTF_8).trim();
            String fileName = file.fileName == null || file.fileName.isBlank() ? "attachment" : file.fileName;
            Path dir = storeDir.resolve(safe(m.group(1)));
            Files.createDirectories(dir);
            Path target = dir.resolve(safe(typeName) + "-" + safe(fileName));
            Files.write(target, file.content);
            send(ex, 200, "{\"stored\":\"" + jsonEscape(target.toString()) + "\",\"size\":" + file.content.length
                    + ",\"type\":\"" + jsonEscape(typeName) + "\"}");
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "{\"error\":\"" + jsonEscape(String.valueOf(e.getMessage())) + "\"}");
        }
    }

    record Part(String fileName, byte[] content) {}

    /** Splits the body at "--boundary" lines; each part is headers, a blank line, then its bytes. */
    static Map<String, Part> parseMultipart(byte[] body, String boundary) {
        Map<String, Part> parts = new HashMap<>();
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] first = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, first, 0);
        if (pos < 0) {
            return parts;
        }
        pos += first.length;
        while (pos + 2 <= body.length && !(body[pos] == '-' && body[pos + 1] == '-')) {
            pos += 2; // CRLF after the delimiter
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), pos);
            int next = indexOf(body, delimiter, pos);
            if (headerEnd < 0 || next < 0 || headerEnd > next) {
                break;
            }
            String headers = new String(body, pos, headerEnd - pos, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headerEnd + 4, next);
            String name = param(headers, "name");
            if (name != null) {
                parts.put(name, new Part(param(headers, "filename"), content));
            }
            pos = next + delimiter.length;
        }
        return parts;
    }

    /** A quoted Content-Disposition parameter, with \" unescaped. */
    static String param(String headers, String key) {
        Matcher m = Pattern.compile("[;\\s]" + key + "=\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(headers);
        return m.find() ? m.group(1).replace("\\\"", "\"") : null;
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** Keeps a name to one file-name segment. */
    static String safe(String s) {
        String r = s.replaceAll("[\\\\/:*?\"<>|\\r\\n]", "_");
        return r.startsWith(".") ? "_" + r.substring(1) : r;
    }

    static String jsonEscape(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    static void send(HttpExchange ex, int status, String json) throws IOException {
        byte[] out = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }
}
