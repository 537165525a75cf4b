/*
 * Sends a case attachment's stored bytes to a remote bridge endpoint as a hand-built
 * multipart/form-data POST. forward checks the injected settings, loads the case for the fixed
 * on-prem tenant and the attachment within that case, and reads the bytes through
 * CaseAttachmentFileService. It then builds the URL from the case number and sends the request
 * with the JDK HttpClient. Every failure reaches the caller as a ResponseStatusException: 404 when
 * the case or attachment is missing, otherwise 500 with a user-facing Korean message.
 */
package dalmelia.ccustoms.brokercase.service;

import dalmelia.ccustoms.brokercase.dto.CaseAttachmentFileResponse;
import dalmelia.ccustoms.brokercase.entity.BrokerCase;
import dalmelia.ccustoms.brokercase.entity.CaseAttachment;
import dalmelia.ccustoms.brokercase.repository.BrokerCaseRepository;
import dalmelia.ccustoms.brokercase.repository.CaseAttachmentRepository;
import dalmelia.ccustoms.common.TenantEntity;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.server.ResponseStatusException;

/**
 * 케이스 첨부파일을 dalmelia-export 의 Bridge 엔드포인트로 전송한다.
 * (dalmelia.api.base-url + /api/customs-sync/bridge/cases/{caseNumber}/attachments)
 * 인증은 X-Agent-Token 헤더.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class CaseAttachmentForwardService {

    private final BrokerCaseRepository caseRepository;
    private final CaseAttachmentRepository attachmentRepository;
    private final CaseAttachmentFileService attachmentFileService;

    /**
     * The empty default lets startup succeed without the property; the blank check in forward then
     * turns it into a 500 on first use.
     */
    @Value("${dalmelia.api.base-url:}")
    private String dalmeliaBaseUrl;

    @Value("${dalmelia.api.token:}")
    private String dalmeliaToken;

    /**
     * Used for both connect and request timeouts, clamped to at least 1000 ms, so a configured 200
     * still waits one second.
     */
    @Value("${dalmelia.api.timeout-ms:30000}")
    private long timeoutMs;

    public void forward(Long caseId, Long attachmentId) {
        if (dalmeliaBaseUrl == null || dalmeliaBaseUrl.isBlank()) {
            throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR,
                    "dalmelia.api.base-url 설정이 없습니다.");
        }
        if (dalmeliaToken == null || dalmeliaToken.isBlank()) {
            throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR,
                    "dalmelia.api.token 설정이 없습니다.");
        }

        BrokerCase brokerCase = caseRepository.findByIdAndCompanyIdWithCargos(caseId, TenantEntity.ONPREM_COMPANY_ID)
                .orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND, "케이스를 찾을 수 없습니다."));

        // Matching on both ids means an attachment id from another case gives 404, not a
        // cross-case send.
        CaseAttachment attachment = attachmentRepository.findByIdAndBrokerCaseId(attachmentId, caseId)
                .orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND, "첨부파일을 찾을 수 없습니다."));

        CaseAttachmentFileResponse file = attachmentFileService.loadAttachment(caseId, attachmentId);
        byte[] bytes = file.getBytes();
        // Missing metadata falls back to "attachment" and "application/octet-stream" so the
        // multipart headers are always complete.
        String fileName = file.getFileName() == null ? "attachment" : file.getFileName();
        String contentType = file.getContentType() == null ? "application/octet-stream" : file.getContentType();
        // Sent as the "type" form field; an attachment without a type goes out as OTHER.
        String type = attachment.getType() == null ? "OTHER" : attachment.getType().name();

        String url = stripTrailingSlash(dalmeliaBaseUrl)
                + "/api/customs-sync/bridge/cases/"
                + URLEncoder.encode(brokerCase.getCaseNumber(), StandardCharsets.UTF_8)
                + "/attachments";

        try {
            // A random UUID with dashes removed adds 32 hex characters, making it unlikely that
            // the boundary text appears inside the file bytes.
            String boundary = "----DalmeliaBridge" + UUID.randomUUID().toString().replace("-", "");
            byte[] body = buildMultipartBody(boundary, type, fileName, contentType, bytes);

            HttpClient client = HttpClient.newBuilder()
                    .connectTimeout(Duration.ofMillis(Math.max(1000, timeoutMs)))
                    .build();
            HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofMillis(Math.max(1000, timeoutMs)))
                    .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                    .header("X-Agent-Token", dalmeliaToken)
                    .POST(HttpRequest.BodyPublishers.ofByteArray(body))
                    .build();

            // The body is read as text only so that part of it can be logged on failure.
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                // The log keeps at most the first 200 characters of the error body. The user sees
                // only the mapped message, and the raw status stays in the log.
                String snippet = response.body() == null
                        ? ""
                        : response.body().substring(0, Math.min(200, response.body().length()));
                log.warn("[Forward] dalmelia attachment push failed status={}, caseNumber={}, attachmentId={}, body={}",
                        response.statusCode(), brokerCase.getCaseNumber(), attachmentId, snippet);
                throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR, friendlyForwardError(response.statusCode()));
            }

            log.info("[Forward] dalmelia attachment push ok caseNumber={}, attachmentId={}, size={}, status={}",
                    brokerCase.getCaseNumber(), attachmentId, bytes.length, response.statusCode());
        } catch (ResponseStatusException e) {
            throw e;
        } catch (Exception e) {
            log.warn("[Forward] dalmelia attachment push error caseNumber={}, attachmentId={}, cause={}",
                    brokerCase.getCaseNumber(), attachmentId, e.getMessage());
            throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR,
                    "dalmelia-export 서버에 연결할 수 없습니다. 네트워크 상태를 확인 후 다시 시도해 주세요.");
        }
    }

    /**
     * Maps 404, 401/403 and 5xx to fixed messages. Any other non-2xx code, such as 409 or an
     * unfollowed 302, gets a generic message that includes the code.
     */
    private String friendlyForwardError(int status) {
        return switch (status) {
            case 404 -> "dalmelia-export 에 연결된 신청 건을 찾을 수 없습니다. 수출자 측에서 신청이 취소·삭제되었을 수 있습니다.";
            case 401, 403 -> "dalmelia 연동 인증에 실패했습니다. 관리자에게 문의해 주세요.";
            default -> status >= 500
                    ? "dalmelia-export 서버가 응답하지 않습니다. 잠시 후 다시 시도해 주세요."
                    : "dalmelia 전송에 실패했습니다. (오류 코드 " + status + ")";
        };
    }

    /**
     * The body has two parts: the "type" text field, then the file part with filename and
     * Content-Type. The header text is UTF-8 encoded, the file bytes are copied unchanged, and the
     * closing "--boundary--" line ends the body. The output length is exactly header + file +
     * tail.
     */
    private byte[] buildMultipartBody(String boundary, String type, String fileName,
                                      String contentType, byte[] fileBytes) {
        String dashBoundary = "--" + boundary;
        StringBuilder header = new StringBuilder();
        header.append(dashBoundary).append("\r\n")
              .append("Content-Disposition: form-data; name=\"type\"\r\n\r\n")
              .append(type).append("\r\n")
              .append(dashBoundary).append("\r\n")
              .append("Content-Disposition: form-data; name=\"file\"; filename=\"")
              .append(escapeQuote(fileName)).append("\"\r\n")
              .append("Content-Type: ").append(contentType).append("\r\n\r\n");

        byte[] headerBytes = header.toString().getBytes(StandardCharsets.UTF_8);
        byte[] tailBytes = ("\r\n" + dashBoundary + "--\r\n").getBytes(StandardCharsets.UTF_8);

        byte[] out = new byte[headerBytes.length + fileBytes.length + tailBytes.length];
        System.arraycopy(headerBytes, 0, out, 0, headerBytes.length);
        System.arraycopy(fileBytes, 0, out, headerBytes.length, fileBytes.length);
        System.arraycopy(tailBytes, 0, out, headerBytes.length + fileBytes.length, tailBytes.length);
        return out;
    }

    /**
     * Backslash-escapes double quotes so a name like a"b.pdf cannot end the quoted filename early;
     * null becomes empty.
     */
    private String escapeQuote(String value) {
        return value == null ? "" : value.replace("\"", "\\\"");
    }

    private String stripTrailingSlash(String url) {
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }
}
