/*
 * Exercises the first-run setup endpoints. These cover licence key entry and account activation
 * against a licence server process, choosing the customs authority, which is written to a licence
 * properties file, and creating the first admin exactly once. Each test starts and ends with no
 * licence file, no licence server URL and no users. That way setup status reads as uninitialised
 * and without an admin.
 */
package dalmelia.ccustoms.setup;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import dalmelia.ccustoms.relay.RelayProperties;
import dalmelia.ccustoms.support.IntegrationTest;
import dalmelia.ccustoms.support.StubProcess;
import dalmelia.ccustoms.user.UserRole;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;

class SetupFlowTest extends IntegrationTest {

    /**
     * A path relative to the working directory. The customs authority test reads it back to see
     * what setup wrote.
     */
    private static final Path LICENSE_FILE = Path.of("target/test-data/license.properties");

    @Autowired
    RelayProperties relayProperties;

    /**
     * Running before and after each test keeps a leftover file, URL or user from changing what
     * setup/status reports in another test.
     */
    @BeforeEach
    @AfterEach
    void cleanUp() throws Exception {
        Files.deleteIfExists(LICENSE_FILE);
        relayProperties.setLicenseServerUrl("");
        userRepository.deleteAll();
    }

    @Test
    void licenceKeyAndActivationAreRefusedByTheStandIn() throws Exception {
        // A blank key gets its own message, while a real key with no URL gets the missing-URL
        // message.
        post("/api/setup/license-key", "{\"licenseKey\":\"  \"}", 400)
                .andExpect(jsonPath("$.reason").value("라이선스 키를 입력하세요."));
        post("/api/setup/license-key", "{\"licenseKey\":\"KEY-1\"}", 400)
                .andExpect(jsonPath("$.reason").value("라이선스 서버 URL 미설정"));

        try (StubProcess licence = StubProcess.start("license-server/LicenseServerStub.java")) {
            relayProperties.setLicenseServerUrl(licence.url());
            // With the URL set, the server process rejects the key as invalid and activation as a
            // pending or suspended account, both answering 400.
            post("/api/setup/license-key", "{\"licenseKey\":\"KEY-1\"}", 400)
                    .andExpect(jsonPath("$.success").value(false))
                    .andExpect(jsonPath("$.reason").value(org.hamcrest.Matchers.startsWith("유효하지 않은 라이선스 키")));
            post("/api/setup/activate", "{\"email\":\"a@b.c\",\"password\":\"pw\"}", 400)
                    .andExpect(jsonPath("$.reason").value("승인 대기 중이거나 정지된 계정입니다. 고객센터로 문의해주세요."));
        }
        // An empty email is refused after the server process has stopped, so this check does not
        // need the licence server.
        post("/api/setup/activate", "{\"email\":\"\",\"password\":\"pw\"}", 400)
                .andExpect(jsonPath("$.reason").value("이메일과 비밀번호를 입력하세요."));
        // After all these refusals, setup is still uninitialised and no licence file was written.
        mvc.perform(get("/api/setup/status")).andExpect(jsonPath("$.initialized").value(false));
        assertThat(LICENSE_FILE).doesNotExist();
    }

    @Test
    void customsAuthorityIsSavedToTheLicenceFile() throws Exception {
        // The lower-case name redy is stored and returned as REDY.
        post("/api/setup/customs-authority", "{\"name\":\"redy\"}", 200)
                .andExpect(jsonPath("$.name").value("REDY"));
        assertThat(Files.readString(LICENSE_FILE)).contains("CUSTOMS_AUTHORITY=REDY");
        // Status reports the chosen authority and lists the authorities, with OPS marked as
        // configured.
        mvc.perform(get("/api/setup/status"))
                .andExpect(jsonPath("$.customsAuthority").value("REDY"))
                .andExpect(jsonPath("$.authorities[?(@.name=='OPS')].configured").value(true));
        // KCS is refused with success false.
        post("/api/setup/customs-authority", "{\"name\":\"KCS\"}", 400)
                .andExpect(jsonPath("$.success").value(false));
    }

    @Test
    void firstAdminOnlyOnce() throws Exception {
        mvc.perform(get("/api/setup/status")).andExpect(jsonPath("$.hasAdmin").value(false));
        // The email is given in mixed case, and the lookup below finds it in lower case.
        String admin = "{\"name\":\"관리자\",\"email\":\"Admin@Office.kr\",\"password\":\"pw-1234\"}";
        post("/api/setup/admin", admin, 201);
        mvc.perform(get("/api/setup/status")).andExpect(jsonPath("$.hasAdmin").value(true));
        assertThat(userRepository.findByEmail("admin@office.kr")).get()
                .extracting(u -> u.getRole()).isEqualTo(UserRole.ADMIN);
        // Once an admin exists, a second one is refused with 409 even under another email.
        post("/api/setup/admin", admin.replace("Admin@", "other@"), 409)
                .andExpect(status().reason("이미 관리자 계정이 존재합니다."));
        // A blank name and password with an invalid email answer 400.
        post("/api/setup/admin", "{\"name\":\"\",\"email\":\"x\",\"password\":\"\"}", 400);
    }

    /**
     * Posts the JSON to the URL and asserts the expected status straight away, returning the
     * result for further checks.
     */
    private org.springframework.test.web.servlet.ResultActions post(String url, String json, int expected)
            throws Exception {
        return mvc.perform(
                        org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post(url)
                                .contentType(MediaType.APPLICATION_JSON).content(json))
                .andExpect(status().is(expected));
    }
}
