package dalmelia.ccustoms.network;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.io.IOException;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * mDNS/DNS-SD advertise 서비스.
 *
 * <p>기동 후 {@code _https._tcp.local} 서비스를 등록해 같은 LAN 내
 * 기기에서 {@code https://ccustoms.local:8090} (기본값 기준) 으로 서버 컴퓨터에 접근할 수 있게 한다.
 *
 * <p>{@code app.mdns.enabled=true} 일 때만 활성화된다.
 */
@Slf4j
@Component
@ConditionalOnProperty(prefix = "app.mdns", name = "enabled", havingValue = "true")
public class MdnsService {

    @Value("${server.port:8090}")
    private int serverPort;

    @Value("${app.mdns.hostname:ccustoms}")
    private String hostname;

    private JmDNS jmdns;

    @PostConstruct
    public void start() {
        try {
            // If create or registration throws, the failure is only logged and the bean still
            // starts. If create succeeded and registration failed, jmdns stays set and stop()
            // still closes it.
            jmdns = JmDNS.create(null, hostname); // 호스트 레코드도 {hostname}.local 로 (mdnsUrl 이 가리키는 이름)
            // The service type needs its trailing dot. The hostname becomes the instance name, and
            // the last argument is sent as the TXT text.
            ServiceInfo serviceInfo = ServiceInfo.create(
                "_https._tcp.local.",
                hostname,
                serverPort,
                "path=/,protocol=https"
            );
            jmdns.registerService(serviceInfo);
            log.info("[mDNS] advertise 시작: https://{}.local:{}", hostname, serverPort);
        } catch (IOException e) {
            // mDNS 실패가 앱 전체를 죽이지 않도록 경고로 처리
            log.warn("[mDNS] advertise 시작 실패 — IP 직접 접속은 여전히 가능합니다. 원인: {}", e.getMessage());
        }
    }

    @PreDestroy
    public void stop() {
        // jmdns is still null when create() failed in start(), so there is nothing to close.
        if (jmdns != null) {
            try {
                jmdns.close();
                log.info("[mDNS] 서비스 종료");
            } catch (IOException e) {
                log.warn("[mDNS] 종료 중 오류 (무시): {}", e.getMessage());
            }
        }
    }

    public String getHostname() {
        return hostname;
    }
}
