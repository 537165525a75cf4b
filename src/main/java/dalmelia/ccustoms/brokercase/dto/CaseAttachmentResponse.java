package dalmelia.ccustoms.brokercase.dto;

import dalmelia.ccustoms.brokercase.entity.CaseAttachment;

import java.time.Instant;

/** 첨부파일 메타데이터 응답 (경로는 노출하지 않음). */
public record CaseAttachmentResponse(
        Long id,
        Long caseId,
        String type,
        String source,
        String fileName,
        long fileSize,
        String contentType,
        Instant createdAt
) {
    /**
     * Reads brokerCase, type and source without null checks, so each must be set; their non-null
     * columns ensure this for stored rows.
     */
    public static CaseAttachmentResponse from(CaseAttachment a) {
        return new CaseAttachmentResponse(
                a.getId(),
                a.getBrokerCase().getId(),
                a.getType().name(),
                a.getSource().name(),
                a.getFileName(),
                a.getFileSize(),
                a.getContentType(),
                a.getCreatedAt());
    }
}
