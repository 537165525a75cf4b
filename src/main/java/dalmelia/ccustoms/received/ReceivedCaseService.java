package dalmelia.ccustoms.received;

import dalmelia.ccustoms.authority.CustomsAuthorityRouter;
import dalmelia.ccustoms.common.TenantEntity;
import dalmelia.ccustoms.notification.entity.BrokerNotificationType;
import dalmelia.ccustoms.notification.service.BrokerNotificationService;
import dalmelia.ccustoms.relay.RelayClient;
import dalmelia.ccustoms.relay.RelayException;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

/**
 * 수신 case 영속화 + 회신(CERT_DOC_PUSH) 서비스.
 *
 * <p>수신 시퀀스:
 * <ol>
 *   <li>수신된 RelayInboundMessage의 payload를 파싱해 메타데이터 추출
 *   <li>received_case (+ received_case_vehicle 적재) 저장
 *   <li>{@link CustomsAuthorityRouter}에서 선택된 통관 당국에 임시저장 제출
 *   <li>첨부파일 다운로드 (attachmentCount > 0 — 확장점)
 * </ol>
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ReceivedCaseService {

    /**
     * 10 × 1024 × 1024 = 10,485,760 bytes. The check below uses >, so a file of exactly this size
     * is accepted.
     */
    private static final long MAX_PDF_BYTES = 10L * 1024 * 1024; // 10 MB

    private final ReceivedCaseRepository      receivedCaseRepository;
    private final RelayClient                 relayClient;
    private final ObjectMapper                objectMapper;
    private final CustomsAuthorityRouter      customsAuthorityRouter;
    private final BrokerNotificationService   notificationService;

    @Value("${app.received-cases.attachments-dir}")
    private String attachmentsDir;

    //  수신 저장

    /**
     * RelayInboundMessage 수신 → received_case 저장.
     *
     * <p>이미 저장된 messageId는 중복 저장하지 않는다.
     *
     * @param msg 수신 메시지
     */
    @Transactional
    public void saveReceived(RelayClient.RelayInboundMessage msg) {
        // 중복 방지: 이미 저장된 messageId면 skip
        if (receivedCaseRepository.findByMessageId(msg.messageId()).isPresent()) {
            // A redelivered messageId returns here before any parsing, authority submission or
            // attachment handling, so a repeat delivery only logs.
            log.debug("[ReceivedCaseService] 이미 저장된 메시지 skip messageId={}", msg.messageId());
            return;
        }

        // payload JSON 파싱 — 메타 필드 추출
        String caseNo            = null;
        String exporterCompanyName = null;
        String vin               = null;
        String arrivalPort       = null;
        // A null payload is stored as "" and skips both parse blocks below, leaving every metadata
        // field null and no vehicles.
        String payloadRaw        = msg.payload() != null ? msg.payload() : "";

        if (!payloadRaw.isBlank()) {
            try {
                JsonNode node = objectMapper.readTree(payloadRaw);
                // Each field takes the first key and falls back to the alternate key. textOrNull
                // treats a blank value as missing, so a blank externalCaseId still falls back to
                // caseNo.
                caseNo               = firstNonBlank(textOrNull(node, "externalCaseId"), textOrNull(node, "caseNo"));
                exporterCompanyName  = firstNonBlank(textOrNull(node, "exporterCompanyName"), textOrNull(node, "exporter"));
                arrivalPort          = firstNonBlank(textOrNull(node, "arrivalPort"), textOrNull(node, "destination"));
                // cargos 배열에서 첫 번째 차량의 VIN 추출 (없으면 null)
                JsonNode cargos = node.get("cargos");
                // Only the first cargo's vin becomes the case-level vin. An empty array, or a
                // first cargo without vin, falls back to the root vin.
                if (cargos != null && cargos.isArray() && cargos.size() > 0) {
                    vin = textOrNull(cargos.get(0), "vin");
                }
                // cargos에서 vin을 얻지 못하면 payload 루트의 vin 사용
                if (vin == null) {
                    vin = textOrNull(node, "vin");
                }
            } catch (Exception e) {
                // The case is still saved. Fields assigned before the failure keep their values
                // and the rest stay null.
                log.warn("[ReceivedCaseService] payload JSON 파싱 실패 messageId={}: {}",
                        msg.messageId(), e.getMessage());
            }
        }

        ReceivedCase rc = ReceivedCase.received(
                msg.messageId(),
                msg.fromLicenseKey(),
                caseNo,
                exporterCompanyName,
                vin,
                arrivalPort,
                payloadRaw,
                msg.attachmentCount()
        );

        // 차량 sub-entity 적재 — payload의 cargos 배열을 displayOrder 순서로 추가.
        // 파싱 실패 시 경고만 남기고 case 저장은 계속 진행.
        if (!payloadRaw.isBlank()) {
            try {
                // The payload is parsed again here, so this block fails or succeeds on its own.
                // Array index i becomes displayOrder, so cargos[0] gets order 0.
                JsonNode node = objectMapper.readTree(payloadRaw);
                JsonNode cargos = node.get("cargos");
                if (cargos != null && cargos.isArray()) {
                    for (int i = 0; i < cargos.size(); i++) {
                        ReceivedCaseVehicle v = ReceivedCaseVehicle.from(rc, i, cargos.get(i));
                        rc.addVehicle(v);
                    }
                }
            } catch (Exception e) {
                // Vehicles added before a mid-loop failure stay on rc and are saved as a partial
                // list.
                log.warn("[ReceivedCaseService] cargos 파싱 실패 messageId={}: {}",
                        msg.messageId(), e.getMessage());
            }
        }

        // The case is saved before authority submission. Authority exceptions are caught inside
        // the lambda, so they never reach this transaction.
        receivedCaseRepository.save(rc);
        log.info("[ReceivedCaseService] 수신 case 저장 messageId={} from={} caseNo={} vehicleCount={}",
                msg.messageId(), msg.fromLicenseKey(), caseNo, rc.getVehicleCount());
        notificationService.record(TenantEntity.ONPREM_COMPANY_ID, BrokerNotificationType.CASE_PUSH,
                "통관 건 도착: " + (caseNo != null ? caseNo : msg.messageId())
                        + (exporterCompanyName != null ? " (" + exporterCompanyName + ")" : "")
                        + " 차량 " + rc.getVehicleCount() + "대");

        // 통관 당국 임시저장 제출 — 실패해도 case 저장은 유지
        // With no selected authority the temp save is skipped without a log line.
        customsAuthorityRouter.selected().ifPresent(authority -> {
            try {
                authority.submitTempSave(rc);
            } catch (Exception e) {
                log.warn("[ReceivedCaseService] authority={} submitTempSave 실패 (case 저장은 성공)",
                        authority.name(), e);
            }
        });

        // 첨부파일 다운로드 — 확장점
        if (msg.attachmentCount() > 0) {
            // saveAttachments only logs, so attachments are counted but not fetched.
            saveAttachments(msg);
        }
    }

    // 목록 조회

    /** 수신 case 목록 — 최신 수신 순 페이지네이션. */
    @Transactional(readOnly = true)
    public Page<ReceivedCase> list(Pageable pageable) {
        return receivedCaseRepository.findAllByOrderByReceivedAtDesc(pageable);
    }

    /** 단건 조회 — vehicles 함께 로드. */
    @Transactional(readOnly = true)
    public ReceivedCase get(Long id) {
        // A missing id surfaces as RelayException, the same type as the validation failures in
        // replyWithCertDoc.
        return receivedCaseRepository.findByIdWithVehicles(id)
                .orElseThrow(() -> new RelayException("존재하지 않는 case id: " + id));
    }

    //  회신 (CERT_DOC_PUSH)

    /**
     * 신고필증 PDF + 신고필증번호를 원 송신자에게 회신한다 (CERT_DOC_PUSH 전송).
     *
     * <p>처리 순서:
     * <ol>
     *   <li>case 조회 + 이미 회신된 상태 검증
     *   <li>PDF 파일 검증 (10 MB 한도)
     *   <li>relayClient.push(toLicenseKey, "CERT_DOC_PUSH", payload, [pdf]) 호출
     *   <li>case 회신 상태 업데이트 + 통관 당국 최종 제출
     * </ol>
     *
     * @param id       case id
     * @param certNo   신고필증번호 (필수)
     * @param pdfFile  신고필증 PDF (필수)
     * @return 회신 완료된 ReceivedCase
     */
    @Transactional
    public ReceivedCase replyWithCertDoc(Long id, String certNo, MultipartFile pdfFile) {
        ReceivedCase rc = receivedCaseRepository.findById(id)
                .orElseThrow(() -> new RelayException("존재하지 않는 case id: " + id));

        // The REPLIED check runs before certNo and PDF validation, so a second reply is rejected
        // whatever its input.
        if (rc.getStatus() == ReceivedCase.Status.REPLIED) {
            throw new RelayException("이미 회신 완료된 case 입니다.");
        }
        if (certNo == null || certNo.isBlank()) {
            throw new RelayException("신고필증 번호는 필수입니다.");
        }

        // PDF 검증 — 필수 여부, 크기, 형식
        validatePdf(pdfFile);

        // PDF 바이트 읽기
        byte[] pdfBytes;
        try {
            pdfBytes = pdfFile.getBytes();
        } catch (IOException e) {
            throw new RelayException("PDF 파일 읽기 실패: " + e.getMessage(), e);
        }

        // Validation looked at the raw name. What is sent and stored is only its last path
        // element, or cert_doc.pdf when the name is absent.
        String filename = sanitizeFilename(pdfFile.getOriginalFilename());

        // CERT_DOC_PUSH payload — caseNo + certNo + originalMessageId + certDocFilename
        String payloadJson;
        try {
            // Map.of throws on null values, which is why a null caseNo is sent as "". Map.of has
            // no fixed iteration order, so the JSON field order is not fixed either.
            payloadJson = objectMapper.writeValueAsString(Map.of(
                    "caseNo",           rc.getCaseNo() != null ? rc.getCaseNo() : "",
                    "certNo",           certNo,
                    "originalMessageId", rc.getMessageId(),
                    "certDocFilename",  filename
            ));
        } catch (Exception e) {
            throw new RelayException("payload JSON 생성 실패", e);
        }

        // relay 전송
        var result = relayClient.push(
                rc.getFromLicenseKey(),
                "CERT_DOC_PUSH",
                payloadJson,
                List.of(new RelayClient.NamedBytes(filename, pdfBytes, "application/pdf"))
        );

        log.info("[ReceivedCaseService] CERT_DOC_PUSH 완료 caseId={} messageId={} certNo={}",
                id, result.messageId(), certNo);

        // case 상태 업데이트
        rc.reply(certNo, filename);

        customsAuthorityRouter.selected().ifPresent(authority -> {
            try {
                // A submitFinal failure is only logged. The relay push and the REPLIED status
                // stand.
                String resultCertNo = authority.submitFinal(rc, certNo);
                log.info("[ReceivedCaseService] authority={} submitFinal 완료 cert={}",
                        authority.name(), resultCertNo);
            } catch (Exception e) {
                log.warn("[ReceivedCaseService] authority={} submitFinal 실패 (회신 자체는 성공)",
                        authority.name(), e);
            }
        });

        return rc;
    }

    //  내부 헬퍼

    private String textOrNull(JsonNode node, String field) {
        JsonNode n = node.get(field);
        // JSON null and blank text give null. asText on an object or array node is "", so those
        // count as missing, while a number such as 42 comes back as "42".
        return (n != null && !n.isNull() && !n.asText().isBlank()) ? n.asText() : null;
    }

    private String firstNonBlank(String a, String b) {
        // b is returned unchecked, so the result may be null or blank.
        return (a != null && !a.isBlank()) ? a : b;
    }

    /** PDF 유효성 검증 — 크기 한도 + 빈 파일 + Content-Type(또는 확장자) 검사. */
    private void validatePdf(MultipartFile pdfFile) {
        // Both a null part and a zero-byte file are rejected.
        if (pdfFile == null || pdfFile.isEmpty()) {
            throw new RelayException("PDF 파일은 필수입니다.");
        }
        if (pdfFile.getSize() > MAX_PDF_BYTES) {
            throw new RelayException("PDF 파일 크기는 10MB 이하여야 합니다.");
        }
        // Content-Type 또는 파일명으로 PDF 여부 검증
        String contentType = pdfFile.getContentType();
        String originalName = pdfFile.getOriginalFilename() != null
                ? pdfFile.getOriginalFilename().toLowerCase() : "";
        // Either signal is enough and the bytes are never inspected. For example, "CERT.PDF" sent
        // as application/octet-stream passes because the name is lowercased.
        boolean isPdf = "application/pdf".equalsIgnoreCase(contentType)
                || originalName.endsWith(".pdf");
        if (!isPdf) {
            throw new RelayException("PDF 파일만 업로드 가능합니다.");
        }
    }

    /** 파일명 sanitize — 경로 부분을 제거하고 파일명만 남긴다. */
    private String sanitizeFilename(String original) {
        if (original == null || original.isBlank()) {
            return "cert_doc.pdf";
        }
        // 경로 분리자 제거 (파일명만 추출)
        return Path.of(original).getFileName().toString();
    }

    /**
     * 수신 메시지 첨부파일 처리.
     *
     * <p>확장점 — 현재는 로그만 남긴다.
     */
    private void saveAttachments(RelayClient.RelayInboundMessage msg) {
        // TODO: 첨부파일 다운로드 후 저장
        log.info("[ReceivedCaseService] messageId={} attachmentCount={} — 첨부 다운로드 생략",
                msg.messageId(), msg.attachmentCount());
    }
}
