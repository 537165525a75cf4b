package dalmelia.ccustoms.relay;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Relay 기능 설정 프로퍼티.
 *
 * <p>prefix: {@code app.relay.*} — application.yml 에서
 * {@code app.relay.license-server-url} 등으로 바인딩된다.
 *
 * <pre>
 * app:
 *   relay:
 *     license-server-url: https://license-server.example
 *     license-key: VENDOR-XXXX-XXXX
 *     peer-license-key: PEER-YYYY-YYYY
 *     pull-enabled: false
 *     pull-interval-seconds: 30
 *     pull-wait-seconds: 25
 * </pre>
 */
@Component
@ConfigurationProperties(prefix = "app.relay")
@Getter
@Setter
public class RelayProperties {

    /**
     * License Server 베이스 URL.
     * 예: https://license-server.example (끝 슬래시는 제거되어 사용됨)
     */
    private String licenseServerUrl = "";

    /**
     * 이 업체의 라이선스 키. 모든 relay 요청에 X-License-Key 헤더로 전송.
     */
    private String licenseKey = "";

    /**
     * 기본 수신자(상대 업체) 라이선스 키.
     */
    private String peerLicenseKey = "";

    /**
     * true 이면 relay pull 폴링 스레드 기동.
     * false(기본값)이면 pull 기능 비활성화.
     */
    private boolean pullEnabled = false;

    /**
     * pull 폴링 간격(초).
     */
    private int pullIntervalSeconds = 30;

    /**
     * pull 시 long-poll 최대 대기 시간(초).
     */
    private int pullWaitSeconds = 25;
}
