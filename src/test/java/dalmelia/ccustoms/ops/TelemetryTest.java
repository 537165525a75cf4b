/*
 * Launches a Sentry receiver stub as a separate process before the context starts and points the
 * telemetry DSN at it. It then forces an unhandled error carrying secrets in a header, a cookie,
 * the license header, the query and the body. The test reads the event envelope the stub stored on
 * disk and checks that none of those secrets reached it, and that the request section keeps the
 * URL and harmless headers only.
 */
package dalmelia.ccustoms.ops;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import dalmelia.ccustoms.support.IntegrationTest;
import dalmelia.ccustoms.support.StubProcess;
import dalmelia.ccustoms.user.UserRole;

import io.sentry.Sentry;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.util.FileSystemUtils;

/** Sentry is a global static: this class alone turns it on (own context) and closes it afterwards. */
class TelemetryTest extends IntegrationTest {

    /**
     * The stub writes each received envelope as a file here; it is wiped before start and after
     * the class.
     */
    private static final Path STORE = Path.of("target/test-data/sentry-store");
    private static StubProcess sentry;

    /**
     * Runs before the context is built, so the stub's port is known when the DSN property is
     * resolved.
     */
    @DynamicPropertySource
    static void telemetry(DynamicPropertyRegistry registry) throws Exception {
        FileSystemUtils.deleteRecursively(STORE);
        sentry = StubProcess.start("sentry/SentryStub.java", STORE.toString());
        registry.add("app.telemetry.enabled", () -> "true");
        registry.add("app.telemetry.dsn", () -> "http://public@127.0.0.1:" + sentry.port + "/1");
        registry.add("app.telemetry.environment", () -> "test");
    }

    @AfterAll
    static void stop() throws Exception {
        // The global SDK is closed first, while the stub can still accept anything it sends on the
        // way out.
        Sentry.close();
        sentry.close();
        FileSystemUtils.deleteRecursively(STORE);
    }

    @Test
    void unhandledErrorReachesSentryWithoutSecrets() throws Exception {
        // A case number longer than its column (64) fails the insert: an unhandled error (500).
        String auth = bearer(UserRole.ADMIN);
        // Eighty characters exceed the 64-character column, and the body also carries a secret.
        String body = "{\"caseNumber\":\"" + "C".repeat(80) + "\",\"clientCompanyName\":\"BODY-SECRET\"}";
        // MockMvc rethrows the unresolved error instead of answering, hence assertThrows.
        assertThrows(Exception.class, () -> mvc.perform(post("/api/admin/dalmelia-sync/cases?token=QUERY-SECRET")
                .header("Authorization", auth)
                .header("Cookie", "SESSION=COOKIE-SECRET")
                .header("X-License-Key", "LICENSE-SECRET")
                .contentType(MediaType.APPLICATION_JSON).content(body)));
        // Waits up to 5000 ms for queued events to be sent before the store is searched.
        Sentry.flush(5000);

        String envelope = null;
        // Polls the store for up to about ten seconds, because the stub may write the file after
        // the flush returns.
        for (int i = 0; i < 100 && envelope == null; i++) {
            envelope = findEvent();
            if (envelope == null) Thread.sleep(100);
        }
        // substring(7) drops the "Bearer " prefix, leaving the raw token to search for.
        assertThat(envelope).as("event envelope at the Sentry stand-in").isNotNull()
                .contains("DataIntegrityViolationException")
                .doesNotContain(auth.substring(7), "COOKIE-SECRET", "LICENSE-SECRET", "QUERY-SECRET", "BODY-SECRET");
        // An envelope has one JSON object per line: the envelope header, then pairs of item header
        // and item payload. The scan starts after the envelope header and parses the line after
        // the event item header.
        String[] lines = envelope.split("\n");
        JsonNode request = null;
        for (int i = 1; i + 1 < lines.length && request == null; i++) {
            if (lines[i].contains("\"type\":\"event\"")) request = new ObjectMapper().readTree(lines[i + 1]).get("request");
        }
        assertThat(request.get("url").asText()).endsWith("/api/admin/dalmelia-sync/cases");
        // None of these request fields may be present at all, not even with scrubbed values.
        assertThat(request.has("query_string") || request.has("data") || request.has("cookies")).isFalse();
        assertThat(request.get("headers").fieldNames()).toIterable().map(String::toLowerCase)
                .contains("content-type").doesNotContain("authorization", "cookie", "x-license-key");
    }

    /**
     * Returns the first stored file that contains an event item, or null when the directory or
     * such a file does not exist yet.
     */
    private static String findEvent() throws Exception {
        if (!Files.isDirectory(STORE)) return null;
        try (Stream<Path> files = Files.list(STORE)) {
            for (Path f : files.toList()) {
                String text = Files.readString(f);
                if (text.contains("\"type\":\"event\"")) return text;
            }
        }
        return null;
    }
}
