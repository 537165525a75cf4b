package dalmelia.ccustoms.setup;

import dalmelia.ccustoms.relay.RelayProperties;
import dalmelia.ccustoms.user.User;
import dalmelia.ccustoms.user.UserRepository;
import dalmelia.ccustoms.user.UserRole;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;
import org.springframework.web.server.ResponseStatusException;

@Slf4j
@Service
@RequiredArgsConstructor
public class SetupService {

    private final ObjectMapper objectMapper;
    private final RelayProperties relayProperties;
    private final KeyPairManager keyPairManager;
    private final UserRepository userRepository;
    private final PasswordEncoder passwordEncoder;
    private final HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .build();

    @Value("${app.setup.license-file:./data/license.properties}")
    private String licenseFile;

    public boolean isInitialized() {
        Properties props = loadLicenseProperties();
        String key = props.getProperty("APP_LICENSE_KEY");
        return StringUtils.hasText(key);
    }

    public SetupController.LicenseKeyResponse applyLicenseKey(String licenseKey) {
        String trimmed = licenseKey == null ? "" : licenseKey.trim();
        if (trimmed.isEmpty()) {
            return new SetupController.LicenseKeyResponse(false, "라이선스 키를 입력하세요.");
        }
        String serverUrl = relayProperties.getLicenseServerUrl();
        if (!StringUtils.hasText(serverUrl)) {
            return new SetupController.LicenseKeyResponse(false, "라이선스 서버 URL 미설정");
        }
        ValidateOutcome outcome = callValidate(serverUrl, trimmed);
        if (!outcome.valid) {
            return new SetupController.LicenseKeyResponse(false, outcome.reason);
        }
        persistLicense(serverUrl, trimmed);
        log.info("[Setup] 라이선스 키 적용 완료 — 다음 부팅 시 자동 적용됨.");
        registerPublicKey(serverUrl, trimmed);
        return new SetupController.LicenseKeyResponse(true, null);
    }

    /**
     * 이메일/비밀번호로 라이선스 서버에서 활성화 → licenseKey + 회사 정보 받아 LICENSE_KEY 영속화.
     */
    public SetupController.ActivateResponse activate(String email, String password) {
        String e = email == null ? "" : email.trim();
        String p = password == null ? "" : password;
        if (e.isEmpty() || p.isEmpty()) {
            return fail("이메일과 비밀번호를 입력하세요.");
        }
        String serverUrl = relayProperties.getLicenseServerUrl();
        if (!StringUtils.hasText(serverUrl)) {
            return fail("라이선스 서버 URL 미설정");
        }
        ActivateOutcome outcome = callActivate(serverUrl, e, p);
        if (!outcome.success) {
            return fail(outcome.reason);
        }
        persistLicense(serverUrl, outcome.licenseKey);
        log.info("[Setup] 활성화 완료 — company={} memberType={} role={}",
                outcome.companyName, outcome.memberType, outcome.role);
        registerPublicKey(serverUrl, outcome.licenseKey);
        return new SetupController.ActivateResponse(true, null,
                outcome.companyName, outcome.businessNo, outcome.ceoName,
                outcome.memberType, outcome.role);
    }

    private static SetupController.ActivateResponse fail(String reason) {
        return new SetupController.ActivateResponse(false, reason, null, null, null, null, null);
    }

    private static final Set<String> VALID_AUTHORITY_NAMES =
            Set.of("NCUSTOMS", "REDY", "OPS");

    /**
     * CUSTOMS_AUTHORITY 값을 license.properties 에 저장.
     * 조합(NCUSTOMS / REDY / OPS) 중 하나만 허용.
     */
    public SetupController.AuthorityResponse setCustomsAuthority(String name) {
        String upper = name == null ? "" : name.trim().toUpperCase();
        if (!VALID_AUTHORITY_NAMES.contains(upper)) {
            return new SetupController.AuthorityResponse(false, upper,
                    "유효하지 않은 시스템입니다. NCUSTOMS / REDY / OPS 중 하나를 선택하세요.");
        }
        Properties props = loadLicenseProperties();
        props.setProperty("CUSTOMS_AUTHORITY", upper);
        saveLicenseProperties(props);
        log.info("[Setup] CUSTOMS_AUTHORITY 저장 완료: {}", upper);
        return new SetupController.AuthorityResponse(true, upper, null);
    }

    /** 현재 저장된 CUSTOMS_AUTHORITY 값 반환 (없으면 null). */
    public String getCustomsAuthority() {
        return loadLicenseProperties().getProperty("CUSTOMS_AUTHORITY");
    }

    /** ADMIN 계정이 이미 존재하는지 확인. */
    @Transactional(readOnly = true)
    public boolean hasAdmin() {
        return userRepository.existsByRole(UserRole.ADMIN);
    }

    /**
     * 최초 관리자 계정 생성.
     */
    @Transactional
    public void createAdmin(String name, String email, String password) {
        if (userRepository.existsByRole(UserRole.ADMIN)) {
            throw new ResponseStatusException(HttpStatus.CONFLICT, "이미 관리자 계정이 존재합니다.");
        }
        String normEmail = email == null ? "" : email.trim().toLowerCase();
        if (userRepository.findByEmail(normEmail).isPresent()) {
            throw new ResponseStatusException(HttpStatus.CONFLICT, "이미 등록된 이메일입니다.");
        }
        User admin = User.create(name.trim(), normEmail, passwordEncoder.encode(password), UserRole.ADMIN);
        userRepository.save(admin);
        log.info("[Setup] 최초 관리자 계정 생성 email={}", normEmail);
    }

    private void registerPublicKey(String serverUrl, String licenseKey) {
        try {
            String publicKeyPem = keyPairManager.getPublicKeyPem();
            String body = objectMapper.writeValueAsString(Map.of("publicKeyPem", publicKeyPem));
            HttpRequest request = HttpRequest.newBuilder(URI.create(trimSlash(serverUrl) + "/api/license/public-key"))
                    .timeout(Duration.ofSeconds(10))
                    .header("Content-Type", "application/json")
                    .header("X-License-Key", licenseKey)
                    .POST(HttpRequest.BodyPublishers.ofString(body))
                    .build();
            HttpResponse<String> resp = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            if (resp.statusCode() == 200 || resp.statusCode() == 201) {
                log.info("[Setup] e2e 공개키 등록 완료");
            } else if (resp.statusCode() == 409) {
                log.info("[Setup] e2e 공개키 이미 등록됨 — 기존 키 유지");
            } else {
                log.warn("[Setup] e2e 공개키 등록 실패 status={} — e2e 암호화 불가 상태로 운영", resp.statusCode());
            }
        } catch (Exception e) {
            log.warn("[Setup] e2e 공개키 등록 중 오류 — e2e 암호화 불가 상태로 운영: {}", e.getMessage());
        }
    }

    private ActivateOutcome callActivate(String serverUrl, String email, String password) {
        try {
            String body = objectMapper.writeValueAsString(
                    Map.of("email", email, "password", password));
            HttpRequest request = HttpRequest.newBuilder(URI.create(trimSlash(serverUrl) + "/api/onprem/activate"))
                    .timeout(Duration.ofSeconds(10))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body))
                    .build();
            HttpResponse<String> resp = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            if (resp.statusCode() == 200) {
                JsonNode node = objectMapper.readTree(resp.body());
                String licenseKey = node.path("licenseKey").asText("");
                if (licenseKey.isBlank()) {
                    return ActivateOutcome.fail("활성화 응답에 라이선스 키가 없습니다. 고객센터로 문의해주세요.");
                }
                return ActivateOutcome.ok(licenseKey,
                        nullIfBlank(node.path("companyName").asText(null)),
                        nullIfBlank(node.path("businessNo").asText(null)),
                        nullIfBlank(node.path("ceoName").asText(null)),
                        nullIfBlank(node.path("memberType").asText(null)),
                        nullIfBlank(node.path("role").asText(null)));
            }
            String reason = switch (resp.statusCode()) {
                case 400 -> "입력값이 올바르지 않습니다. 이메일/비밀번호를 확인하세요.";
                case 401 -> "이메일 또는 비밀번호가 올바르지 않습니다.";
                case 403 -> "승인 대기 중이거나 정지된 계정입니다. 고객센터로 문의해주세요.";
                case 409 -> "라이선스 발급 상태를 확인할 수 없습니다. 고객센터로 문의해주세요.";
                default -> "활성화 실패 (status=" + resp.statusCode() + ")";
            };
            return ActivateOutcome.fail(reason);
        } catch (Exception ex) {
            log.warn("[Setup] activate 호출 실패: {}", ex.getMessage());
            return ActivateOutcome.fail("라이선스 서버 연결 실패 — 네트워크를 확인하세요.");
        }
    }

    private static String nullIfBlank(String s) {
        return (s == null || s.isBlank()) ? null : s;
    }

    private record ActivateOutcome(boolean success, String reason, String licenseKey,
                                   String companyName, String businessNo, String ceoName,
                                   String memberType, String role) {
        static ActivateOutcome ok(String k, String company, String biz, String ceo,
                                   String memberType, String role) {
            return new ActivateOutcome(true, null, k, company, biz, ceo, memberType, role);
        }
        static ActivateOutcome fail(String reason) {
            return new ActivateOutcome(false, reason, null, null, null, null, null, null);
        }
    }

    private ValidateOutcome callValidate(String serverUrl, String licenseKey) {
        try {
            String body = objectMapper.writeValueAsString(Map.of("licenseKey", licenseKey));
            HttpRequest request = HttpRequest.newBuilder(URI.create(trimSlash(serverUrl) + "/api/license/validate"))
                    .timeout(Duration.ofSeconds(10))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body))
                    .build();
            HttpResponse<String> resp = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            JsonNode node = objectMapper.readTree(resp.body());
            boolean valid = node.path("valid").asBoolean(false);
            String reason = node.hasNonNull("reason") ? node.get("reason").asText() : null;
            if (!valid && reason == null) {
                reason = "라이선스 검증 실패 (status=" + resp.statusCode() + ")";
            }
            return new ValidateOutcome(valid, reason);
        } catch (Exception e) {
            log.warn("[Setup] license validate 호출 실패: {}", e.getMessage());
            return new ValidateOutcome(false, "라이선스 서버 연결 실패 — 네트워크를 확인하세요.");
        }
    }

    private void persistLicense(String serverUrl, String licenseKey) {
        Properties props = loadLicenseProperties();
        props.setProperty("LICENSE_SERVER_URL", serverUrl);
        props.setProperty("APP_LICENSE_KEY", licenseKey);
        saveLicenseProperties(props);
    }

    private Properties loadLicenseProperties() {
        Properties props = new Properties();
        Path target = Paths.get(licenseFile).toAbsolutePath().normalize();
        if (Files.exists(target)) {
            try (InputStream in = Files.newInputStream(target)) {
                props.load(in);
            } catch (IOException e) {
                log.warn("[Setup] license.properties 읽기 실패 — 새로 생성: {}", e.getMessage());
            }
        }
        return props;
    }

    private void saveLicenseProperties(Properties props) {
        Path target = Paths.get(licenseFile).toAbsolutePath().normalize();
        try {
            Files.createDirectories(target.getParent());
            try (OutputStream out = Files.newOutputStream(target)) {
                props.store(out, "Generated by Setup wizard. DO NOT EDIT. Keep with backups.");
            }
        } catch (IOException e) {
            throw new IllegalStateException("라이선스 파일 저장 실패: " + e.getMessage(), e);
        }
    }

    private static String trimSlash(String url) {
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    private record ValidateOutcome(boolean valid, String reason) {}
}
