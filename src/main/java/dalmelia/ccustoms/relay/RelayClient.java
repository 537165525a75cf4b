package dalmelia.ccustoms.relay;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Instant;
import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.MediaType;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestClient;

/**
 * License Server 와 통신하는 relay HTTP 클라이언트.
 *
 * <ul>
 *   <li>{@code POST /api/relay/push}       — 메시지 전송</li>
 *   <li>{@code GET  /api/relay/pull?wait}  — long-poll pull</li>
 *   <li>{@code GET  /api/relay/attachments/{messageId}/{filename}} — 첨부파일 다운로드</li>
 *   <li>{@code POST /api/relay/ack/{messageId}} — ack (처리 완료)</li>
 * </ul>
 *
 * <p>모든 요청에 {@code X-License-Key} 헤더를 붙인다.
 * 다중 첨부는 multipart/form-data 로 전송 (파일 필드명 {@code attachments}).
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class RelayClient {

    /** 커넥션 타임아웃(ms). */
    private static final int CONNECT_TIMEOUT_MS = 10_000;
    /** 읽기 타임아웃(ms) — pull 시 long-poll 대기 25초 + 여유 10초. */
    private static final int READ_TIMEOUT_MS    = 35_000;

    private final RelayProperties props;
    private final ObjectMapper objectMapper;

    // -------------------------------------------------------------------------
    // 응답 DTO (Jackson 역직렬화용 — @Data 대신 record 사용)
    // -------------------------------------------------------------------------

    /** push 결과 응답. */
    public record RelayPushResult(String messageId, String status, String error) {}

    /** pull 응답 본문 (204 이면 Optional.empty 로 처리). */
    public record RelayInboundMessage(
        String  messageId,
        String  fromLicenseKey,
        String  messageType,
        String  payload,
        int     attachmentCount,
        Instant createdAt
    ) {}

    // -------------------------------------------------------------------------
    // 공개 API
    // -------------------------------------------------------------------------

    /**
     * License Server 에 릴레이 메시지를 전송한다.
     *
     * @param toLicenseKey 수신자 라이선스 키
     * @param messageType  메시지 타입 (예: "CASE_PUSH", "PING")
     * @param payloadJson  JSON 직렬화된 payload 문자열 (null 가능)
     * @param attachments  첨부 파일 목록 (null 또는 빈 리스트 가능)
     * @return push 성공 결과
     * @throws RelayException 서버 오류 또는 네트워크 오류
     */
    public RelayPushResult push(
        String toLicenseKey,
        String messageType,
        String payloadJson,
        List<NamedBytes> attachments
    ) {
        // Fails with RelayException before any network call when the URL or the key is unset.
        requireConfigured();

        MultiValueMap<String, Object> body = new LinkedMultiValueMap<>();
        body.add("toLicenseKey", toLicenseKey);
        body.add("messageType", messageType);
        // A null, empty or whitespace-only payload omits the payload field entirely.
        if (StringUtils.hasText(payloadJson)) {
            body.add("payload", payloadJson);
        }
        // A null list and an empty list both send no attachment parts. Each file is added as a
        // repeated "attachments" part in list order.
        if (attachments != null) {
            for (NamedBytes nb : attachments) {
                // A plain ByteArrayResource has no filename, and multipart writing would then send
                // the part without one. The named wrapper keeps each part a file upload.
                ByteArrayResource resource = namedResource(nb.filename(), nb.content());
                body.add("attachments", resource);
            }
        }

        try {
            String responseJson = restClient()
                .post()
                .uri(baseUrl() + "/api/relay/push")
                .header(HttpHeaders.CONTENT_TYPE, MediaType.MULTIPART_FORM_DATA_VALUE)
                .header("X-License-Key", props.getLicenseKey())
                .body(body)
                .retrieve()
                .onStatus(HttpStatusCode::isError, (req, res) -> {
                    log.error("[RelayClient] push failed status={}", res.getStatusCode());
                    throw new RelayException("relay push 실패: " + res.getStatusCode());
                })
                .body(String.class);
            // A malformed response body fails here and is wrapped in a RelayException by the
            // generic catch.
            return objectMapper.readValue(responseJson, RelayPushResult.class);
        } catch (RelayException e) {
            throw e;
        } catch (Exception e) {
            throw new RelayException("relay push 중 오류가 발생했습니다.", e);
        }
    }

    /**
     * License Server 에서 대기 중인 메시지를 long-poll 로 가져온다.
     *
     * <p>서버가 204(No Content)를 반환하면 메시지 없음 → {@code Optional.empty()} 반환.
     * 200(OK)이면 메시지 있음 → JSON 역직렬화 후 반환.
     *
     * @param waitSeconds 최대 대기 시간(초)
     * @return 수신 메시지 또는 empty
     * @throws RelayException 서버/네트워크 오류
     */
    public Optional<RelayInboundMessage> pull(int waitSeconds) {
        requireConfigured();
        try {
            // waitSeconds must stay under READ_TIMEOUT_MS in seconds, or the read times out before
            // the server answers. The default 25 s wait leaves 10 s margin under 35 s.
            String uri = baseUrl() + "/api/relay/pull?wait=" + waitSeconds;
            String responseJson = restClient()
                .get()
                .uri(uri)
                .header("X-License-Key", props.getLicenseKey())
                .retrieve()
                // 204 는 성공이지만 body 없음 — onStatus 에서 빈 핸들러로 처리 후 body 가 빈 문자열
                .onStatus(status -> status.value() == 204, (req, res) -> {})
                .onStatus(status -> status.isError() && status.value() != 204, (req, res) -> {
                    log.warn("[RelayClient] pull error status={}", res.getStatusCode());
                    throw new RelayException("relay pull 실패: " + res.getStatusCode());
                })
                .body(String.class);

            // hasText covers both a null and an empty body, so either one means no message.
            if (!StringUtils.hasText(responseJson)) {
                // 204 No Content — 메시지 없음
                return Optional.empty();
            }
            return Optional.of(objectMapper.readValue(responseJson, RelayInboundMessage.class));
        } catch (RelayException e) {
            throw e;
        } catch (Exception e) {
            throw new RelayException("relay pull 중 오류가 발생했습니다.", e);
        }
    }

    /**
     * 첨부파일을 다운로드한다.
     *
     * @param messageId 메시지 ID
     * @param filename  첨부파일 파일명
     * @return 파일 바이트 배열
     * @throws RelayException 서버/네트워크 오류
     */
    public byte[] downloadAttachment(String messageId, String filename) {
        requireConfigured();
        try {
            // Error statuses throw RelayException. A successful response returns the whole body as
            // one byte array in memory.
            return restClient()
                .get()
                .uri(baseUrl() + "/api/relay/attachments/" + messageId + "/" + filename)
                .header("X-License-Key", props.getLicenseKey())
                .retrieve()
                .onStatus(HttpStatusCode::isError, (req, res) -> {
                    throw new RelayException("relay attachment 다운로드 실패: " + res.getStatusCode());
                })
                .body(byte[].class);
        } catch (RelayException e) {
            throw e;
        } catch (Exception e) {
            throw new RelayException("relay attachment 다운로드 중 오류가 발생했습니다.", e);
        }
    }

    /**
     * 메시지를 ack 처리한다 (처리 완료 통지).
     *
     * @param messageId 메시지 ID
     * @throws RelayException 서버/네트워크 오류
     */
    public void ack(String messageId) {
        requireConfigured();
        try {
            // The response body is discarded; only the status decides success.
            restClient()
                .post()
                .uri(baseUrl() + "/api/relay/ack/" + messageId)
                .header("X-License-Key", props.getLicenseKey())
                .retrieve()
                .onStatus(HttpStatusCode::isError, (req, res) -> {
                    log.warn("[RelayClient] ack failed messageId={}, status={}", messageId, res.getStatusCode());
                    throw new RelayException("relay ack 실패: " + res.getStatusCode());
                })
                .toBodilessEntity();
        } catch (RelayException e) {
            throw e;
        } catch (Exception e) {
            throw new RelayException("relay ack 중 오류가 발생했습니다.", e);
        }
    }

    // -------------------------------------------------------------------------
    // 내부 헬퍼
    // -------------------------------------------------------------------------

    private void requireConfigured() {
        // The URL is checked first, so with both values missing the error names the URL.
        if (!StringUtils.hasText(props.getLicenseServerUrl())) {
            throw new RelayException("relay licenseServerUrl 이 설정되지 않았습니다.");
        }
        if (!StringUtils.hasText(props.getLicenseKey())) {
            throw new RelayException("relay licenseKey 가 설정되지 않았습니다.");
        }
    }

    /** URL 끝 슬래시 제거 (끝에 슬래시가 있으면 이중 슬래시 방지). */
    private String baseUrl() {
        String url = props.getLicenseServerUrl().trim();
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    private RestClient restClient() {
        // A new factory and client are built per call, each with the connect and read timeouts set
        // above.
        SimpleClientHttpRequestFactory factory = new SimpleClientHttpRequestFactory();
        factory.setConnectTimeout(CONNECT_TIMEOUT_MS);
        factory.setReadTimeout(READ_TIMEOUT_MS);
        return RestClient.builder().requestFactory(factory).build();
    }

    /** filename 을 포함하는 ByteArrayResource (multipart 파트에서 파일명 인식용). */
    private ByteArrayResource namedResource(String filename, byte[] content) {
        // Anonymous subclass whose only change is reporting the given filename.
        return new ByteArrayResource(content) {
            @Override
            public String getFilename() {
                return filename;
            }
        };
    }

    // -------------------------------------------------------------------------
    // 첨부파일 전송용 값 객체
    // -------------------------------------------------------------------------

    /**
     * 첨부파일 전송을 위한 파일명 + 바이트 배열 쌍.
     *
     * @param filename    전송 시 사용할 파일명
     * @param content     파일 원본 바이트
     * @param contentType MIME 타입 (예: "application/zip", "image/jpeg") — null 허용
     */
    public record NamedBytes(String filename, byte[] content, String contentType) {}
}
