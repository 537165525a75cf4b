package dalmelia.ccustoms.update;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Getter
@Setter
@Component
@ConfigurationProperties(prefix = "app.update")
public class UpdateProperties {

    /** 자동 업데이트 활성화 여부 (application.yml: app.update.enabled) */
    private boolean enabled = false;

    /** 원격 manifest JSON 엔드포인트 URL */
    private String manifestUrl;

    /** 백그라운드 점검 주기 (초). 기본 3600 = 1시간 */
    private long checkIntervalSeconds = 3600L;

    /** 다운로드한 새 버전 staging 디렉토리 */
    private String stagingDir = "./data/updates";

    /** 원격 호출 시 X-License-Key 헤더로 보내는 라이선스 토큰 (있을 때만) */
    private String licenseKey;
}
