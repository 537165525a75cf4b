package dalmelia.ccustoms.config;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.core.Ordered;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.PropertiesPropertySource;

/**
 * {@code ./data/license.properties} 를 Spring Environment 에
 * {@code ccustomsLicense} PropertySource 로 등록한다.
 *
 * <p>라이선스 파일이 없으면 조용히 no-op.</p>
 *
 * <p>등록 시점:</p>
 * <ul>
 *   <li>{@link Ordered#LOWEST_PRECEDENCE} — 다른 EnvironmentPostProcessor 들 이후 실행</li>
 *   <li>PropertySource 목록의 맨 끝에 추가 — 기존 설정 값이 라이선스 값보다 우선</li>
 * </ul>
 */
public class CcustomsLicensePostProcessor implements
        EnvironmentPostProcessor,
        Ordered {

    private static final String SOURCE_NAME = "ccustomsLicense";
    private static final String DEFAULT_FILE = "./data/license.properties";

    @Override
    public int getOrder() {
        return Ordered.LOWEST_PRECEDENCE;
    }

    @Override
    public void postProcessEnvironment(ConfigurableEnvironment env, SpringApplication app) {
        // The path comes from app.setup.license-file when an earlier-registered source defines it;
        // otherwise the default relative path is used.
        Path file = Paths.get(env.getProperty("app.setup.license-file", DEFAULT_FILE))
                .toAbsolutePath().normalize();

        // A missing file is not an error, and no license source is registered.
        if (!Files.exists(file)) {
            return;  // 라이선스 파일 없음
        }

        Properties props = new Properties();
        try (InputStream in = Files.newInputStream(file)) {
            props.load(in);
        } catch (IOException e) {
            // A read failure is only printed, and startup continues without license values.
            System.err.println("[CcustomsLicense] license.properties 읽기 실패: " + e.getMessage());
            return;
        }

        // addLast gives lowest precedence: any key defined elsewhere overrides the file's value.
        env.getPropertySources().addLast(new PropertiesPropertySource(SOURCE_NAME, props));
        System.out.println("[CcustomsLicense] 라이선스 정보 주입 완료 (" + file + ")");
    }
}
