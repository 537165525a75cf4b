package dalmelia.ccustoms.relay;

import dalmelia.ccustoms.setup.KeyPairManager;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import jakarta.annotation.PostConstruct;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * pull 된 릴레이 메시지를 messageType 에 맞는 핸들러로 라우팅하는 디스패처.
 *
 * <h3>동작 흐름</h3>
 * <ol>
 *   <li>{@link RelayPollWorker} 가 pull 한 메시지를 {@code dispatch()} 로 전달</li>
 *   <li>{@code payload} JSON 에 {@code __sensitive} 키가 있으면 먼저 복호화</li>
 *   <li>메시지의 {@code messageType} 과 일치하는 핸들러를 exact-match Map 에서 조회</li>
 *   <li>핸들러 실행 → 성공 시 {@code relayClient.ack(messageId)} 호출</li>
 *   <li>핸들러 미등록 시 warn 로깅 후 ack 처리</li>
 *   <li>핸들러 예외 발생 시 error 로깅 후 ack 를 생략
 *       (이후 재처리 로직을 붙이기 쉽도록 ack 건너뜀)</li>
 * </ol>
 *
 * <h3>복호화 동작</h3>
 * payload 루트 객체에 {@code __sensitive} 필드가 있으면:
 * <ol>
 *   <li>{@code SensitivePayloadCrypto.SealedPayload} 로 역직렬화</li>
 *   <li>자신의 PRIVATE_KEY 로 복호화 → 평문 JSON 문자열</li>
 *   <li>{@code __sensitive} 키를 제거한 원본 payload 에 복호화된 필드를 병합</li>
 *   <li>병합된 payload JSON 을 새 {@link RelayClient.RelayInboundMessage} 레코드로 교체한 후 핸들러에 전달</li>
 * </ol>
 * 복호화에 실패하면 error 로깅 후 dispatch 를 건너뜀 (ack 생략 — 재처리 예정).
 *
 * <h3>핸들러 등록 방법</h3>
 * 새로운 messageType 을 구현하려면 {@link RelayMessageHandler} 를 구현하고
 * {@code @Component} 등록만 하면 디스패처가 자동으로 인식한다.
 * 별도 수정 불필요.
 *
 * @see RelayMessageHandler
 * @see RelayPollWorker
 * @see SensitivePayloadCrypto
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class RelayMessageDispatcher {

    /**
     * Spring 이 자동 주입하는 모든 {@link RelayMessageHandler} 구현체 목록.
     * 생성자 주입 대상이므로 {@code @RequiredArgsConstructor} 가 처리한다.
     */
    private final List<RelayMessageHandler> handlers;

    private final RelayClient relayClient;
    private final KeyPairManager keyPairManager;
    private final ObjectMapper objectMapper;

    /** messageType → 핸들러 인덱스. 빈 초기화 시 한 번만 구성. */
    private final Map<String, RelayMessageHandler> handlerMap = new HashMap<>();

    /**
     * 빈 초기화 후 핸들러 목록을 messageType 기준으로 인덱싱.
     *
     * <p>중복 messageType 이 있으면 첫 번째 핸들러만 사용하고 warn 로그를 출력한다.
     */
    @PostConstruct
    void buildIndex() {
        // Handlers are indexed in injection order, so on a duplicate messageType the earlier one
        // in the list wins.
        for (RelayMessageHandler h : handlers) {
            String type = h.messageType();
            if (handlerMap.containsKey(type)) {
                log.warn("[RelayDispatcher] 중복 messageType={}, 기존={}, 무시={}",
                        type, handlerMap.get(type).getClass().getSimpleName(),
                        h.getClass().getSimpleName());
                continue;
            }
            handlerMap.put(type, h);
            log.info("[RelayDispatcher] registered handler={} for messageType={}",
                    h.getClass().getSimpleName(), type);
        }
    }

    /**
     * pull 된 메시지를 디스패치한다.
     *
     * <ul>
     *   <li>{@code __sensitive} 복호화 (해당 시)</li>
     *   <li>핸들러 조회 → 실행</li>
     *   <li>성공 시 {@code relayClient.ack(messageId)} 호출</li>
     *   <li>미등록 시 ack 처리, 실패 시 ack 생략 (재처리 여지 보존)</li>
     * </ul>
     *
     * @param msg pull 된 수신 메시지 (null 체크 불필요 — RelayPollWorker 가 이미 보장)
     */
    public void dispatch(RelayClient.RelayInboundMessage msg) {
        // 1) __sensitive 복호화 (payload 에 키가 있을 때만)
        RelayClient.RelayInboundMessage processed;
        // Any decryption or parse failure ends dispatch here without looking up a handler and
        // without acking.
        try {
            processed = decryptSensitiveIfPresent(msg);
        } catch (Exception e) {
            log.error("[RelayDispatcher] __sensitive 복호화 실패 messageId={} — ack 생략 (재처리 예정): {}",
                    msg.messageId(), e.getMessage(), e);
            // ack 생략 → 메시지 큐에 남아있어 재처리 또는 수동 개입 가능
            return;
        }

        // 2) 핸들러 조회
        RelayMessageHandler handler = handlerMap.get(processed.messageType());
        // The ack goes through ackSilently so an ack failure never reaches the poll worker, where
        // it would trigger the error back-off.
        if (handler == null) {
            log.warn("[RelayDispatcher] handler 없음 messageType={}, messageId={} — ack 처리",
                    processed.messageType(), processed.messageId());
            // 핸들러 없는 메시지도 ack 해야 큐가 쌓이지 않음
            ackSilently(processed.messageId());
            return;
        }

        // 3) 핸들러 실행
        try {
            // Ack runs only after handle returns normally. If the ack itself throws, the catch
            // below logs it as a handler failure.
            handler.handle(processed, relayClient);
            relayClient.ack(processed.messageId());
            log.debug("[RelayDispatcher] dispatch success messageType={}, messageId={}",
                    processed.messageType(), processed.messageId());
        } catch (Exception e) {
            // 예외 발생 시 ack 생략 (재처리 예정)
            log.error("[RelayDispatcher] handler 실패 messageType={}, messageId={} — ack 생략 (재처리 예정): {}",
                    processed.messageType(), processed.messageId(), e.getMessage(), e);
        }
    }

    // -------------------------------------------------------------------------
    // 내부 헬퍼
    // -------------------------------------------------------------------------

    /**
     * payload 에 {@code __sensitive} 키가 있으면 복호화하여 평문 JSON 으로 병합한
     * 새 {@link RelayClient.RelayInboundMessage} 를 반환한다.
     *
     * <p>{@code __sensitive} 키가 없으면 원본 메시지를 그대로 반환한다.
     *
     * @param original 원본 수신 메시지
     * @return 처리된 메시지 (원본 or 복호화된 새 인스턴스)
     * @throws Exception 복호화 실패 시
     */
    private RelayClient.RelayInboundMessage decryptSensitiveIfPresent(
            RelayClient.RelayInboundMessage original) throws Exception {

        String payload = original.payload();

        // 빈 payload 는 복호화 불필요
        if (payload == null || payload.isBlank()) {
            // A null or blank payload is passed through without parsing.
            return original;
        }

        // payload 를 트리 노드로 파싱 — __sensitive 키 존재 여부 확인
        JsonNode root = objectMapper.readTree(payload);
        JsonNode sensitiveNode = root.get("__sensitive");

        // An explicit JSON null is treated the same as a missing key.
        if (sensitiveNode == null || sensitiveNode.isNull()) {
            // 민감 데이터 없음 — 원본 그대로 반환 (일반 메시지 경로)
            return original;
        }

        // --- __sensitive 복호화 ---

        // SealedPayload 역직렬화
        SensitivePayloadCrypto.SealedPayload sealed =
                objectMapper.treeToValue(sensitiveNode, SensitivePayloadCrypto.SealedPayload.class);

        // 자신의 개인키로 복호화 → 평문 JSON 문자열
        String decryptedJson = SensitivePayloadCrypto.decrypt(
                sealed, keyPairManager.getPrivateKey());

        // --- 원본 payload 에서 __sensitive 제거 후 복호화된 필드를 flat 병합 ---

        // root 가 ObjectNode 여야 put 조작 가능 (Jackson 동적 API)
        ObjectNode merged = (ObjectNode) root;
        // Removed before merging, so the sealed blob never reaches handlers unless the decrypted
        // JSON itself has that key.
        merged.remove("__sensitive");

        // 복호화된 평문 JSON 을 파싱하여 각 필드를 merged 에 복사
        JsonNode decryptedNode = objectMapper.readTree(decryptedJson);
        // Decrypted fields overwrite plain fields of the same name: {"a":1,"__sensitive":…} plus
        // decrypted {"a":2,"b":3} gives {"a":2,"b":3}. A non-object decrypted value contributes no
        // fields.
        decryptedNode.fields().forEachRemaining(entry ->
                merged.set(entry.getKey(), entry.getValue()));

        String mergedPayload = objectMapper.writeValueAsString(merged);

        // 복호화된 payload 로 새 레코드 생성 (원본 불변 유지)
        return new RelayClient.RelayInboundMessage(
                original.messageId(),
                original.fromLicenseKey(),
                original.messageType(),
                mergedPayload,
                original.attachmentCount(),
                original.createdAt()
        );
    }

    /**
     * 예외를 던지지 않고 ack 를 시도한다. ack 자체도 실패할 수 있으므로 예외를 로깅만 한다.
     *
     * @param messageId ack 대상 메시지 ID
     */
    private void ackSilently(String messageId) {
        // Called only for messages with no handler. Failures are logged and swallowed.
        try {
            relayClient.ack(messageId);
        } catch (Exception e) {
            log.warn("[RelayDispatcher] ack 실패 messageId={}: {}", messageId, e.getMessage());
        }
    }
}
