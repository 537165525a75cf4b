/*
 * Periodically posts a usage report to the license server. The first run comes 60 seconds after
 * startup, and each later run comes interval-hours (default 24) after the previous run ends. Each
 * run counts received cases and sends the count with a fixed app name, version and role,
 * authenticated by a license key header. A missing URL or key skips the run, and any exception is
 * logged and swallowed, so a failed report does not propagate out of the scheduled task.
 */
package dalmelia.ccustoms.usage;

import dalmelia.ccustoms.received.ReceivedCaseRepository;
import dalmelia.ccustoms.relay.RelayProperties;

import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestClient;

@Slf4j
@Component
@RequiredArgsConstructor
@ConditionalOnProperty(prefix = "app.usage-report", name = "enabled", havingValue = "true")
public class UsageReportSender {

    private static final String REPORT_PATH = "/api/usage/report";
    private static final String APP_NAME = "ccustoms";
    private static final String ROLE = "BROKER";

    private final RelayProperties relayProperties;
    private final ReceivedCaseRepository receivedCaseRepository;

    /**
     * The SpEL expression turns hours into milliseconds: the default 24 gives 24 * 3600000 =
     * 86400000 ms, counted from the end of the previous run.
     */
    @Scheduled(
        initialDelay = 60_000L,
        fixedDelayString = "#{${app.usage-report.interval-hours:24} * 3600000L}"
    )
    public void send() {
        String serverUrl = relayProperties.getLicenseServerUrl();
        String licenseKey = relayProperties.getLicenseKey();

        if (serverUrl == null || serverUrl.isBlank() || licenseKey == null || licenseKey.isBlank()) {
            log.debug("[UsageReport] license-server-url 또는 license-key 미설정 — 리포트 skip");
            return;
        }

        try {
            long caseCount = receivedCaseRepository.count();

            Map<String, Object> body = Map.of(
                "appName", APP_NAME,
                "appVersion", "0.0.1-SNAPSHOT",
                "role", ROLE,
                "metrics", Map.of("caseCount", caseCount)
            );

            // A new client is built on every run from the URL and key read at the top of that run.
            RestClient restClient = RestClient.builder()
                .baseUrl(serverUrl)
                .defaultHeader("X-License-Key", licenseKey)
                .build();

            restClient.post()
                .uri(REPORT_PATH)
                .body(body)
                .retrieve()
                .toBodilessEntity();

            log.info("[UsageReport] 전송 완료 — caseCount={}", caseCount);
        } catch (Exception e) {
            log.warn("[UsageReport] 전송 실패 (무시): {}", e.getMessage());
        }
    }
}
