/*
 * Starts the Spring Boot application after making sure a self-signed keystore exists under
 * ./data/keys, then picks HTTPS or HTTP by whether that keystore file is present on disk.
 * ensureCertExists must run before sslDefaults, because sslDefaults only checks the file; if the
 * order were swapped, a first start would always come up on plain HTTP. The SSL settings go in as
 * default properties, so any server.ssl value from configuration files or the command line
 * overrides them.
 */
package dalmelia.ccustoms;

import dalmelia.ccustoms.network.SelfSignedCertGenerator;

import java.awt.GraphicsEnvironment;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.security.servlet.UserDetailsServiceAutoConfiguration;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * 프로그램 시작점.
 *
 * <p>./data/keys 에 자체 서명 인증서를 준비하고, 만들어졌으면 HTTPS 로, 아니면 HTTP 로 기동한다.
 * SSL 설정은 기본값(default properties)으로만 넣으므로 application.yml·명령행 값이 우선한다.</p>
 */
@SpringBootApplication(exclude = UserDetailsServiceAutoConfiguration.class)
@EnableScheduling
public class CcustomsApplication {

    /**
     * Relative path, so it resolves against the process working directory, not the jar location.
     */
    private static final Path KEYS_DIR = Paths.get("./data/keys");

    public static void main(String[] args) {
        SelfSignedCertGenerator.ensureCertExists(KEYS_DIR);

        SpringApplication app = new SpringApplication(CcustomsApplication.class);
        // 트레이 아이콘을 위해 디스플레이가 있을 때만 headless 해제 (Spring Boot 기본값은 headless=true)
        app.setHeadless(GraphicsEnvironment.isHeadless());
        // If no keystore exists at this point, the defaults turn SSL off explicitly instead of
        // leaving it unset.
        app.setDefaultProperties(sslDefaults());
        app.run(args);
    }

    private static Map<String, Object> sslDefaults() {
        Path keystore = KEYS_DIR.resolve(SelfSignedCertGenerator.KEYSTORE_FILE).toAbsolutePath().normalize();
        Map<String, Object> props = new HashMap<>();
        if (!Files.exists(keystore)) {
            props.put("server.ssl.enabled", "false");
            return props;
        }
        props.put("server.ssl.enabled", "true");
        // Absolute, normalized path with the file: prefix so Spring loads the keystore from the
        // filesystem rather than the classpath.
        props.put("server.ssl.key-store", "file:" + keystore);
        props.put("server.ssl.key-store-type", "PKCS12");
        props.put("server.ssl.key-store-password", SelfSignedCertGenerator.KEYSTORE_PASSWORD);
        props.put("server.ssl.key-alias", SelfSignedCertGenerator.KEY_ALIAS);
        return props;
    }
}
