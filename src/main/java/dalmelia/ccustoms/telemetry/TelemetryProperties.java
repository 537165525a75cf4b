/*
 * Binds the app.telemetry.* settings. enabled gates SentryConfig, and a blank dsn makes its
 * callback drop every event. environment and sampleRate keep their defaults when unset.
 */
package dalmelia.ccustoms.telemetry;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Observability 설정: DSN이 비어있으면 no-op.
 */
@Component
@ConfigurationProperties(prefix = "app.telemetry")
@Getter
@Setter
public class TelemetryProperties {
    private boolean enabled = false;
    private String dsn;            // empty면 no-op
    private String environment = "onprem-prod";
    /** 샘플링 비율 (기본 1.0). */
    private double sampleRate = 1.0;
}
