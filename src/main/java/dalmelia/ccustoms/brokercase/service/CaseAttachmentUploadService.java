/*
 * Saves a file uploaded by the broker under the configured upload directory and records it as a
 * BROKER-sourced CaseAttachment linked to the case. The file is written to disk first, then the
 * record is built and saved within one transaction. The path follows
 * company-{id}/case-{id}/{date}/{uuid}-{name}. Uploading a CUSTOMS_DECLARATION attachment also
 * moves the case to COMPLETED.
 */
package dalmelia.ccustoms.brokercase.service;

import dalmelia.ccustoms.brokercase.dto.CaseAttachmentResponse;
import dalmelia.ccustoms.brokercase.entity.AttachmentSource;
import dalmelia.ccustoms.brokercase.entity.AttachmentType;
import dalmelia.ccustoms.brokercase.entity.BrokerCase;
import dalmelia.ccustoms.brokercase.entity.CaseAttachment;
import dalmelia.ccustoms.brokercase.entity.CaseStatus;
import dalmelia.ccustoms.brokercase.repository.BrokerCaseRepository;
import dalmelia.ccustoms.brokercase.repository.CaseAttachmentRepository;
import dalmelia.ccustoms.common.TenantEntity;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.server.ResponseStatusException;

/**
 * 브로커가 직접 업로드한 첨부파일(예: 신고필증)을 로컬 디스크에 저장하고 case_attachment 레코드를 생성한다.
 * 신고필증이 업로드되면 케이스 상태를 COMPLETED 로 전환한다.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class CaseAttachmentUploadService {

    private final BrokerCaseRepository caseRepository;
    private final CaseAttachmentRepository attachmentRepository;

    /**
     * Defaults to "uploads", a relative directory resolved against the working directory. The
     * stored filePath is made absolute.
     */
    @Value("${ccustoms.upload.dir:uploads}")
    private String uploadDir;

    @Transactional
    public CaseAttachmentResponse upload(Long caseId, AttachmentType type, MultipartFile file) {
        // A null or zero-length upload is rejected with 400 before any lookup or disk write.
        if (file == null || file.isEmpty()) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "업로드할 파일이 비어 있습니다.");
        }

        BrokerCase brokerCase = caseRepository.findByIdAndCompanyIdWithCargos(caseId, TenantEntity.ONPREM_COMPANY_ID)
                .orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND, "케이스를 찾을 수 없습니다."));

        String originalName = file.getOriginalFilename() == null ? "attachment" : file.getOriginalFilename();
        // Backslash, slash, CR and LF become underscores, so the name cannot add path segments or
        // break log lines; "a/b\r\n.pdf" becomes "a_b__.pdf".
        String safeName = originalName.replaceAll("[\\\\/\\r\\n]", "_");
        // The UUID prefix keeps repeated uploads of the same name from overwriting each other.
        // LocalDate prints as yyyy-MM-dd, giving one folder per day.
        String relativePath = String.format("company-%d/case-%d/%s/%s-%s",
                TenantEntity.ONPREM_COMPANY_ID, caseId, LocalDate.now(), UUID.randomUUID(), safeName);
        Path targetPath = Path.of(uploadDir).resolve(relativePath);

        try {
            Files.createDirectories(targetPath.getParent());
            // An absolute File keeps the destination from depending on how the multipart
            // implementation resolves relative paths.
            file.transferTo(targetPath.toAbsolutePath().toFile());
        } catch (IOException e) {
            log.error("[Attachment] local file write failed path={}, cause={}", targetPath, e.getMessage());
            throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR, "파일 저장에 실패했습니다.");
        }

        // The record keeps the sanitized name without the UUID prefix, and the absolute disk path
        // is used to find the bytes later. A null type is stored as OTHER.
        CaseAttachment attachment = CaseAttachment.builder()
                .type(type == null ? AttachmentType.OTHER : type)
                .source(AttachmentSource.BROKER)
                .fileName(safeName)
                .filePath(targetPath.toAbsolutePath().toString())
                .fileSize(file.getSize())
                .contentType(file.getContentType())
                .build();
        // The attachment is linked to its case, then saved explicitly rather than relying on a
        // cascade from the case.
        brokerCase.addAttachment(attachment);
        attachmentRepository.save(attachment);

        // 신고필증을 업로드하면 케이스는 완료 상태가 된다.
        if (attachment.getType() == AttachmentType.CUSTOMS_DECLARATION) {
            // The status change runs in the same transaction as the attachment insert, so both
            // commit or roll back together.
            brokerCase.setStatus(CaseStatus.COMPLETED);
            caseRepository.save(brokerCase);
        }

        log.info("[Attachment] uploaded caseId={}, attachmentId={}, type={}, size={}, path={}",
                caseId, attachment.getId(), attachment.getType(), file.getSize(), targetPath);
        return CaseAttachmentResponse.from(attachment);
    }
}
