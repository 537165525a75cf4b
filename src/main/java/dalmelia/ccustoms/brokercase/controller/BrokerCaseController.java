/*
 * Exposes broker case search, attachment upload and attachment forwarding over REST, passing each
 * call straight to its service. Search is always scoped to TenantEntity.ONPREM_COMPANY_ID, while
 * upload and forward pass only case and attachment ids and no company id. The upload's type and
 * file parameters are optional at binding, so missing values reach CaseAttachmentUploadService as
 * null rather than failing here.
 */
package dalmelia.ccustoms.brokercase.controller;

import dalmelia.ccustoms.brokercase.dto.CaseAttachmentResponse;
import dalmelia.ccustoms.brokercase.dto.CaseSearchResponse;
import dalmelia.ccustoms.brokercase.entity.AttachmentType;
import dalmelia.ccustoms.brokercase.service.BrokerCaseSearchService;
import dalmelia.ccustoms.brokercase.service.CaseAttachmentForwardService;
import dalmelia.ccustoms.brokercase.service.CaseAttachmentUploadService;
import dalmelia.ccustoms.common.TenantEntity;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/** 브로커 케이스: 검색, 첨부 업로드, dalmelia-export 로 첨부 전송. onprem 단일 회사(id 1). */
@RestController
@RequestMapping("/api/broker-cases")
@RequiredArgsConstructor
public class BrokerCaseController {

    private final BrokerCaseSearchService searchService;
    private final CaseAttachmentUploadService uploadService;
    private final CaseAttachmentForwardService forwardService;

    @GetMapping
    public ResponseEntity<List<CaseSearchResponse>> search(@RequestParam(required = false) String keyword) {
        return ResponseEntity.ok(searchService.search(TenantEntity.ONPREM_COMPANY_ID, keyword));
    }

    @PostMapping(value = "/{caseId}/attachments", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    public ResponseEntity<CaseAttachmentResponse> upload(
            @PathVariable Long caseId,
            @RequestParam(required = false) AttachmentType type,
            @RequestParam(required = false) MultipartFile file) {
        // type binds from its enum name, so an unknown name fails conversion with 400 before the
        // service runs.
        return ResponseEntity.ok(uploadService.upload(caseId, type, file));
    }

    @PostMapping("/{caseId}/attachments/{attachmentId}/forward")
    public ResponseEntity<String> forward(@PathVariable Long caseId, @PathVariable Long attachmentId) {
        forwardService.forward(caseId, attachmentId);
        // Returns the literal text ok; failures surface only as exceptions thrown from forward.
        return ResponseEntity.ok("ok");
    }
}
