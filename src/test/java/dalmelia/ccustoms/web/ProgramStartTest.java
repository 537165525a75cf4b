/*
 * Checks, against the running test context, what startup produced. It looks at the secrets file
 * and JWT secret, at the licence key, server URL and selected customs authority read from the
 * licence file named in @TestPropertySource, and at the SPA routes forwarding to index.html. It
 * also checks that the keystore generator creates a keystore once and leaves an existing one
 * untouched.
 */
package dalmelia.ccustoms.web;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import dalmelia.ccustoms.authority.CustomsAuthorityRouter;
import dalmelia.ccustoms.network.SelfSignedCertGenerator;
import dalmelia.ccustoms.relay.RelayProperties;
import dalmelia.ccustoms.support.IntegrationTest;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.test.context.TestPropertySource;

/** What a start sets up: secrets, the saved licence, the keystore, and the SPA routes. */
@TestPropertySource(properties = "app.setup.license-file=src/test/resources/license-at-start.properties")
class ProgramStartTest extends IntegrationTest {

    @Autowired
    RelayProperties relayProperties;

    @Autowired
    CustomsAuthorityRouter router;

    @Value("${app.jwt.secret}")
    String jwtSecret;

    @Test
    void secretsAndSavedLicenceReachTheSettings() {
        assertThat(Path.of("target/test-data/secrets.properties")).exists();
        assertThat(jwtSecret).isNotBlank();
        assertThat(relayProperties.getLicenseKey()).isEqualTo("SAVED-KEY");
        assertThat(relayProperties.getLicenseServerUrl()).isEqualTo("http://127.0.0.1:9");
        // router.selected() is an Optional, and get() fails the assertion when it is empty before
        // the name is compared.
        assertThat(router.selected()).get().extracting(a -> a.name()).isEqualTo("OPS");
    }

    @Test
    void spaRoutesAnswerIndexHtml() throws Exception {
        // Routes with several segments, such as /cases/7/detail, check that deep links also
        // forward to index.html, not only top-level paths.
        for (String route : new String[] {"/login", "/dashboard", "/cases", "/cases/7/detail", "/clients",
                "/ncustoms/exports/new", "/mypage"}) {
            mvc.perform(get(route)).andExpect(status().isOk()).andExpect(forwardedUrl("/index.html"));
        }
        // index.html itself must also answer 200 when requested directly.
        mvc.perform(get("/index.html")).andExpect(status().isOk());
    }

    @Test
    void keystoreIsMadeOnceAndReused(@TempDir Path keys) throws Exception {
        SelfSignedCertGenerator.ensureCertExists(keys);
        Path keystore = keys.resolve(SelfSignedCertGenerator.KEYSTORE_FILE);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            // Loading with the generator's password and finding a key entry under KEY_ALIAS shows
            // the file is a readable PKCS12 store holding a private key.
            ks.load(in, SelfSignedCertGenerator.KEYSTORE_PASSWORD.toCharArray());
        }
        assertThat(ks.isKeyEntry(SelfSignedCertGenerator.KEY_ALIAS)).isTrue();
        byte[] first = Files.readAllBytes(keystore);
        // A second call on the same folder must leave the file byte for byte unchanged, because
        // regenerating would write new key material and the bytes would differ from first.
        SelfSignedCertGenerator.ensureCertExists(keys);
        assertThat(Files.readAllBytes(keystore)).isEqualTo(first);
    }
}
