package dalmelia.ccustoms.relay;

import dalmelia.ccustoms.received.ReceivedCaseService;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * messageType="CASE_PUSH" 수신 핸들러.
 *
 * <p>상대 업체로부터 push된 케이스 메시지를 수신한다.
 * 수신 로그를 출력한 뒤 {@link ReceivedCaseService} 에 저장을 위임한다.
 */
@Slf4j
@Component
@RequiredArgsConstructor
@ConditionalOnProperty(prefix = "app.relay", name = "pull-enabled", havingValue = "true")
public class CasePushReceivedHandler implements RelayMessageHandler {

    private final ReceivedCaseService receivedCaseService;

    @Override
    public String messageType() {
        // Must equal the messageType sent by push exactly, because the dispatcher looks handlers
        // up by exact string match.
        return "CASE_PUSH";
    }

    /**
     * Any exception from saveReceived propagates to the dispatcher, which then skips the ack for
     * this message.
     */
    @Override
    public void handle(RelayClient.RelayInboundMessage msg, RelayClient client) {
        log.info("=================================");
        // messageId and sender key are logged so this entry can be matched with the ack that
        // follows.
        log.info("[CasePushReceived] from={} messageId={}",
            msg.fromLicenseKey(), msg.messageId());
        // payload 에는 복호화된 민감 필드가 병합되어 있을 수 있으므로 길이만 기록
        log.info("[CasePushReceived] payloadLength={}", msg.payload() == null ? 0 : msg.payload().length());
        log.info("[CasePushReceived] attachmentCount={}", msg.attachmentCount());
        log.info("=================================");

        // 수신 케이스 서비스 위임 — 실제 processing 은 ReceivedCaseService 에서 담당
        receivedCaseService.saveReceived(msg);
    }
}
