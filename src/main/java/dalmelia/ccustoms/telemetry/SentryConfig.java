package dalmelia.ccustoms.telemetry;

import io.sentry.Hint;
import io.sentry.SentryEvent;
import io.sentry.SentryOptions;

import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Sentry PII 마스킹 beforeSend 콜백.
 *
 * 전송 전 차단 항목:
 *  - user.email → 부분 마스킹, user.ipAddress → 제거
 *  - request.data (요청 본문 전체), 민감 헤더, 쿠키, 쿼리 문자열 → 제거
 *  - 가격/금액/ssn/vin/번호판/소유자 키를 포함한 extras → 제거
 */
@Slf4j
@Configuration
@RequiredArgsConstructor
@ConditionalOnProperty(name = "app.telemetry.enabled", havingValue = "true")
public class SentryConfig {

    private final TelemetryProperties properties;

    private static final Set<String> SENSITIVE_HEADERS = Set.of(
        "authorization", "cookie", "x-license-key", "x-admin-token", "x-ocr-secret"
    );

    @Bean
    public SentryOptions.BeforeSendCallback piiMaskingBeforeSend() {
        return (SentryEvent event, Hint hint) -> {
            // Returning null drops the event, so nothing is sent while the DSN is empty, even
            // though the bean exists once enabled is true.
            if (properties.getDsn() == null || properties.getDsn().isBlank()) {
                return null; // DSN 없으면 전송 자체를 막음
            }

            // Request PII 제거
            if (event.getRequest() != null) {
                event.getRequest().setData(null);                     // body
                Map<String, String> headers = event.getRequest().getHeaders();
                if (headers != null) {
                    // Header names are lower-cased before comparison, so "Authorization" and
                    // "AUTHORIZATION" are both removed.
                    SENSITIVE_HEADERS.forEach(h -> headers.entrySet()
                        .removeIf(e -> e.getKey() != null && e.getKey().toLowerCase().equals(h)));
                }
                event.getRequest().setCookies(null);
                event.getRequest().setQueryString(null);
            }

            // User 이메일 부분 마스킹
            if (event.getUser() != null) {
                String email = event.getUser().getEmail();
                if (email != null && email.contains("@")) {
                    // Only the first '@' splits local from domain; everything after it is sent
                    // unchanged.
                    int at = email.indexOf('@');
                    String local = email.substring(0, at);
                    String masked = local.length() <= 3 ? "***" : local.substring(0, 3) + "***";
                    event.getUser().setEmail(masked + email.substring(at));
                }
                // IP 주소는 전송하지 않음
                event.getUser().setIpAddress(null);
            }

            // extras에 혹시 들어갈 수 있는 민감 키 제거
            if (event.getExtras() != null) {
                event.getExtras().keySet().removeIf(k -> {
                    String lower = k.toLowerCase();
                    // Matching is by substring, so keys such as "totalAmount" or "vehicleOwnerId"
                    // are also removed.
                    return lower.contains("price") || lower.contains("amount")
                        || lower.contains("ssn") || lower.contains("vin")
                        || lower.contains("plate") || lower.contains("owner");
                });
            }
            return event;
        };
    }
}
