/*
 * Loads a case attachment's bytes from the local file system and returns them with the stored file
 * name and content type. Lookup and read failures become HTTP errors.
 */
package dalmelia.ccustoms.brokercase.service;

import dalmelia.ccustoms.brokercase.dto.CaseAttachmentFileResponse;
import dalmelia.ccustoms.brokercase.entity.CaseAttachment;
import dalmelia.ccustoms.brokercase.repository.CaseAttachmentRepository;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.server.ResponseStatusException;

/** 저장된 첨부파일을 디스크에서 읽는다. */
@Slf4j
@Service
@RequiredArgsConstructor
public class CaseAttachmentFileService {

    private final CaseAttachmentRepository attachmentRepository;

    @Transactional(readOnly = true)
    public CaseAttachmentFileResponse loadAttachment(Long caseId, Long attachmentId) {
        // The attachment must belong to the given case. An id that exists under a different case
        // is treated like a missing one and yields 404.
        CaseAttachment attachment = attachmentRepository.findByIdAndBrokerCaseId(attachmentId, caseId)
                .orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND, "첨부파일을 찾을 수 없습니다."));
        try {
            // Reads the whole file into memory in one call, so memory use grows with file size.
            byte[] bytes = Files.readAllBytes(Path.of(attachment.getFilePath()));
            return new CaseAttachmentFileResponse(bytes, attachment.getFileName(), attachment.getContentType());
        } catch (NoSuchFileException e) {
            log.warn("[Attachment] stored file missing attachmentId={}, path={}", attachmentId, attachment.getFilePath());
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "첨부파일이 디스크에 없습니다.");
        } catch (IOException e) {
            log.error("[Attachment] file read failed attachmentId={}, cause={}", attachmentId, e.getMessage());
            throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR, "첨부파일을 읽을 수 없습니다.");
        }
    }
}
