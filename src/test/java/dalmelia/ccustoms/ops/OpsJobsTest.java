/*
 * Drives the update, usage-report and access-URL jobs through the running context. The update test
 * writes manifests as local files and points the update URL at them; the one-second scheduled
 * check reads them, and downloads run in the background, so the test polls the status endpoint.
 * The usage test stands up a loopback JDK HttpServer that records each request and refuses it with
 * 403. The access test switches mDNS on through reflection. Property beans and the staged file
 * belong to the shared context, so cleanUp resets them after each test.
 */
package dalmelia.ccustoms.ops;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;
import com.sun.net.httpserver.HttpServer;

import dalmelia.ccustoms.network.SystemAccessController;
import dalmelia.ccustoms.relay.RelayProperties;
import dalmelia.ccustoms.support.IntegrationTest;
import dalmelia.ccustoms.update.UpdateProperties;
import dalmelia.ccustoms.usage.UsageReportSender;
import dalmelia.ccustoms.user.UserRole;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.util.ReflectionTestUtils;

/** Update check/download, usage report and access URL, as the program wires them. */
@TestPropertySource(properties = {"app.update.enabled=true", "app.update.check-interval-seconds=1",
        "app.usage-report.enabled=true"})
class OpsJobsTest extends IntegrationTest {

    // The verified download is written here. It must be absent after a digest mismatch and must
    // hold the bundle bytes after success.
    private static final Path STAGED = Path.of("target/test-data/updates/app.jar.new");

    // Shared singleton property beans that the tests change; cleanUp puts their URLs and key back
    // to empty.
    @Autowired UpdateProperties updateProperties;
    @Autowired RelayProperties relayProperties;
    @Autowired UsageReportSender usageReportSender;
    @Autowired SystemAccessController accessController;

    @TempDir Path dir;

    // Without the reset, a later test in the same context would still poll these manifests or
    // report to this server.
    @AfterEach
    void cleanUp() throws Exception {
        updateProperties.setManifestUrl("");
        relayProperties.setLicenseServerUrl("");
        relayProperties.setLicenseKey("");
        Files.deleteIfExists(STAGED);
    }

    @Test
    void updateCheckAndDownload() throws Exception {
        byte[] bundle = "new program bytes".getBytes(StandardCharsets.UTF_8);
        Path jar = Files.write(dir.resolve("bundle.jar"), bundle);
        // The real digest, as lowercase hex of SHA-256 over the bundle bytes.
        String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bundle));
        Path manifest = dir.resolve("manifest.json");
        // The test expects 0.0.1 not to count as newer than the running 0.0.1-SNAPSHOT, so no
        // update is offered.
        manifest(manifest, "0.0.1", jar, sha);
        updateProperties.setManifestUrl(manifest.toUri().toString());
        String auth = bearer(UserRole.ADMIN);

        // The scheduled check (every second here) reads the equal manifest without being asked.
        for (int i = 0; i < 100 && !"0.0.1".equals(status(auth).read("$.latestVersion")); i++) Thread.sleep(100);
        assertThat((String) status(auth).read("$.latestVersion")).isEqualTo("0.0.1");
        assertThat((Boolean) status(auth).read("$.updateAvailable")).isFalse();

        // Sixty-four zeros have the right length for a SHA-256 hex digest but cannot match the
        // bundle.
        manifest(manifest, "0.0.2", jar, "0".repeat(64));
        mvc.perform(post("/api/update/check").header("Authorization", auth))
                .andExpect(jsonPath("$.currentVersion").value("0.0.1-SNAPSHOT"))
                .andExpect(jsonPath("$.updateAvailable").value(true))
                .andExpect(jsonPath("$.mandatory").value(true))
                .andExpect(jsonPath("$.releaseNotes[0]").value("note"));
        // The download runs asynchronously, so the result is read through awaitDownload.
        mvc.perform(post("/api/update/download").header("Authorization", auth));
        DocumentContext failed = awaitDownload(auth);
        assertThat((String) failed.read("$.downloadState")).isEqualTo("FAILED");
        // The error names the expected digest from the manifest first and the computed digest
        // last.
        assertThat((String) failed.read("$.error"))
                .startsWith("SHA256 mismatch — expected 0000").endsWith("got " + sha);
        assertThat(STAGED).doesNotExist();

        // A new check must follow the corrected manifest; otherwise the download would still use
        // the cached bad digest.
        manifest(manifest, "0.0.2", jar, sha);
        mvc.perform(post("/api/update/check").header("Authorization", auth));
        mvc.perform(post("/api/update/download").header("Authorization", auth));
        assertThat((String) awaitDownload(auth).read("$.downloadState")).isEqualTo("READY");
        assertThat(Files.readAllBytes(STAGED)).isEqualTo(bundle);

        // a check that fails afterwards keeps the finished download
        Files.delete(manifest);
        // With the manifest deleted the check fails. The error gets the 체크 실패 prefix, but the
        // READY download state survives.
        mvc.perform(post("/api/update/check").header("Authorization", auth));
        assertThat((String) status(auth).read("$.downloadState")).isEqualTo("READY");
        assertThat((String) status(auth).read("$.error")).startsWith("체크 실패");
    }

    @Test
    void usageReportPostsCountAndKeyAndSurvivesRefusal() throws Exception {
        // The handler runs on the server's thread while the test thread reads, hence a thread-safe
        // list.
        List<String> seen = new CopyOnWriteArrayList<>();
        // Port 0 lets the OS choose a free loopback port; backlog 0 uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            // Each request is recorded as path, license-key header and body, separated by spaces.
            seen.add(ex.getRequestURI().getPath() + " " + ex.getRequestHeaders().getFirst("X-License-Key") + " "
                    + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // -1 sends the 403 with no body.
            ex.sendResponseHeaders(403, -1);
            ex.close();
        });
        server.start();
        try {
            relayProperties.setLicenseServerUrl("http://127.0.0.1:" + server.getAddress().getPort());
            usageReportSender.send(); // no key: skipped
            assertThat(seen).isEmpty();

            relayProperties.setLicenseKey("KEY-1");
            usageReportSender.send(); // refused with 403, must not throw
            // Exactly one request arrived, and its body carries a case count and the running
            // version.
            assertThat(seen).singleElement().asString()
                    .startsWith("/api/usage/report KEY-1 ")
                    .contains("\"caseCount\":").contains("\"appVersion\":\"0.0.1-SNAPSHOT\"");
        } finally {
            server.stop(0);
        }
    }

    @Test
    void accessUrlAndStaffShortcut() throws Exception {
        // lanIp may be null when the host has no LAN address, so the expected URLs below branch on
        // it.
        String lanIp = JsonPath.read(mvc.perform(get("/api/system/access-url"))
                .andExpect(jsonPath("$.mdnsUrl").doesNotExist())
                .andExpect(jsonPath("$.port").value(8090))
                .andReturn().getResponse().getContentAsString(), "$.lanIp");
        String ipUrl = lanIp == null ? null : "https://" + lanIp + ":8090";
        mvc.perform(get("/api/system/access-url")).andExpect(jsonPath("$.accessUrl").value(ipUrl));
        // With mDNS off, asking for the mdns shortcut gives the IP URL, or localhost when there is
        // no LAN address. The file name is percent-encoded UTF-8.
        shortcut("mdns", ipUrl == null ? "https://localhost:8090" : ipUrl)
                .andExpect(header().string("Content-Type", "application/internet-shortcut"))
                .andExpect(header().string("Content-Disposition", containsString(
                        "Dalmelia%20Customs%20%EC%A7%81%EC%9B%90%EC%9A%A9.url")));

        // A private field, flipped in place; finally switches it back because the context is
        // reused.
        ReflectionTestUtils.setField(accessController, "mdnsEnabled", true);
        try {
            mvc.perform(get("/api/system/access-url"))
                    .andExpect(jsonPath("$.mdnsUrl").value("https://ccustoms.local:8090"));
            shortcut("mdns", "https://ccustoms.local:8090");
            // Asking for the ip shortcut with no LAN address falls back to the mDNS URL.
            shortcut("ip", ipUrl == null ? "https://ccustoms.local:8090" : ipUrl);
        } finally {
            ReflectionTestUtils.setField(accessController, "mdnsEnabled", false);
        }
    }

    // Compares the whole .url file body, including the CRLF line ends.
    private ResultActions shortcut(String prefer, String url) throws Exception {
        return mvc.perform(get("/api/system/staff-shortcut").param("prefer", prefer))
                .andExpect(content().string("[InternetShortcut]\r\nURL=" + url + "\r\nIconIndex=0\r\n"));
    }

    // Writes to a sibling temp file and moves it into place atomically, so the scheduled check
    // never reads a half-written manifest.
    private static void manifest(Path file, String latest, Path jar, String sha) throws Exception {
        Path tmp = Files.writeString(file.resolveSibling("manifest.tmp"), """
                {"latest":"%s","mandatory":true,"download_url":"%s","sha256":"%s","release_notes":["note"]}"""
                .formatted(latest, jar.toUri(), sha));
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    // Asserts no status code; it just parses whatever the status endpoint returns.
    private DocumentContext status(String auth) throws Exception {
        return JsonPath.parse(mvc.perform(get("/api/update/status").header("Authorization", auth))
                .andReturn().getResponse().getContentAsString());
    }

    // Polls for up to about ten seconds (100 tries, 100 ms apart) while the state is DOWNLOADING,
    // then returns the latest status whatever it is.
    private DocumentContext awaitDownload(String auth) throws Exception {
        for (int i = 0; i < 100 && "DOWNLOADING".equals(status(auth).read("$.downloadState")); i++) Thread.sleep(100);
        return status(auth);
    }
}
