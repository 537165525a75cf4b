/*
 * REST endpoints under /api/cases for browsing received cases and replying to one with a
 * certificate number and a PDF. The list endpoint pages through ReceivedCaseService and maps each
 * entity to a flat CaseSummary, and the detail endpoint maps one case, with its vehicles, to
 * CaseDetail. The reply endpoint validates its form fields, hands certNo and the PDF to
 * replyWithCertDoc, and returns the reply time and certificate number from the case it gets back.
 * A RelayException from the service becomes a JSON error body whose status depends on its message
 * and cause, while other exceptions propagate.
 */
package dalmelia.ccustoms.received;

import dalmelia.ccustoms.relay.RelayException;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.data.domain.PageRequest;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/api/cases")
@RequiredArgsConstructor
@Slf4j
public class ReceivedCaseController {

    private final ReceivedCaseService receivedCaseService;

    // ── 목록 ─────────────────────────────────────────────────────────────────

    @GetMapping
    public ResponseEntity<ListResponse> list(
            @RequestParam(defaultValue = "0")  int page,
            @RequestParam(defaultValue = "20") int size
    ) {
        // PageRequest.of throws IllegalArgumentException for a negative page or a size below 1, so
        // such query values fail here before any query runs.
        var pageResult = receivedCaseService.list(PageRequest.of(page, size));
        var content = pageResult.getContent().stream()
                .map(CaseSummary::from)
                .toList();
        // The page and size fields echo the request. For example, 45 cases at size 20 give
        // totalPages 3, and asking for page 5 returns empty content with the same totals.
        return ResponseEntity.ok(new ListResponse(
                content,
                pageResult.getTotalElements(),
                pageResult.getTotalPages(),
                page,
                size
        ));
    }

    // ── 상세 ─────────────────────────────────────────────────────────────────

    @GetMapping("/{id}")
    public ResponseEntity<?> get(@PathVariable Long id) {
        try {
            var rc = receivedCaseService.get(id);
            return ResponseEntity.ok(CaseDetail.from(rc));
        } catch (RelayException e) {
            // Any RelayException here becomes a 404 carrying its message, whatever its cause.
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(Map.of("error", e.getMessage()));
        }
    }

    // ── 답신 ─────────────────────────────────────────────────────────────────

    @PostMapping(value = "/{id}/reply", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    public ResponseEntity<?> reply(
            @PathVariable Long id,
            @RequestParam String certNo,
            @RequestParam MultipartFile pdfFile
    ) {
        // Values made only of spaces are rejected with 400 before the service is called; a missing
        // parameter never gets this far, because Spring rejects it, since both parameters are
        // required.
        if (certNo == null || certNo.isBlank()) {
            return ResponseEntity.badRequest().body(Map.of("error", "신고필증 번호는 필수입니다."));
        }
        // A zero-byte upload counts as empty and is also rejected with 400.
        if (pdfFile == null || pdfFile.isEmpty()) {
            return ResponseEntity.badRequest().body(Map.of("error", "PDF 파일은 필수입니다."));
        }

        try {
            var replied = receivedCaseService.replyWithCertDoc(id, certNo, pdfFile);
            return ResponseEntity.ok(new ReplyResponse(
                    true,
                    replied.getRepliedAt(),
                    replied.getCertNo()
            ));
        } catch (RelayException e) {
            log.warn("[ReceivedCaseController] reply 실패 id={}: {}", id, e.getMessage());
            // The status is chosen in two steps. A message containing the not-found phrase gives
            // 404 and any other message gives 400, and then a non-null cause overrides either one
            // to 500; for example, a not-found message that wraps another exception still returns
            // 500.
            var status = e.getMessage().contains("존재하지 않는")
                    ? HttpStatus.NOT_FOUND
                    : HttpStatus.BAD_REQUEST;
            if (e.getCause() != null) {
                status = HttpStatus.INTERNAL_SERVER_ERROR;
            }
            return ResponseEntity.status(status).body(Map.of("error", e.getMessage()));
        }
    }

    // ── DTOs ─────────────────────────────────────────────────────────────────

    public record ListResponse(
            List<CaseSummary> content,
            long totalElements,
            int totalPages,
            int page,
            int size
    ) {}

    public record CaseSummary(
            Long id,
            String messageId,
            String fromLicenseKey,
            String caseNo,
            String exporter,
            String vin,
            String destination,
            String status,
            Instant receivedAt,
            Instant repliedAt,
            String certNo,
            int vehicleCount
    ) {
        /**
         * The status is converted to its constant name, and vin here is the case-level column, not
         * a value taken from the vehicles.
         */
        static CaseSummary from(ReceivedCase rc) {
            return new CaseSummary(
                    rc.getId(),
                    rc.getMessageId(),
                    rc.getFromLicenseKey(),
                    rc.getCaseNo(),
                    rc.getExporter(),
                    rc.getVin(),
                    rc.getDestination(),
                    rc.getStatus().name(),
                    rc.getReceivedAt(),
                    rc.getRepliedAt(),
                    rc.getCertNo(),
                    rc.getVehicleCount()
            );
        }
    }

    public record VehicleItem(
            Long id,
            int displayOrder,
            String itemName,
            String hsCode,
            BigDecimal quantity,
            String unit,
            BigDecimal unitPrice,
            BigDecimal totalPrice,
            BigDecimal weight,
            String originCountry,
            String vin,
            String plateNo,
            String make,
            String model,
            Integer year,
            String color
    ) {
        /**
         * Copies the vehicle row field by field, passing the BigDecimal amounts and the nullable
         * year as they are, with no rounding or defaults.
         */
        static VehicleItem from(ReceivedCaseVehicle v) {
            return new VehicleItem(
                    v.getId(),
                    v.getDisplayOrder(),
                    v.getItemName(),
                    v.getHsCode(),
                    v.getQuantity(),
                    v.getUnit(),
                    v.getUnitPrice(),
                    v.getTotalPrice(),
                    v.getWeight(),
                    v.getOriginCountry(),
                    v.getVin(),
                    v.getPlateNo(),
                    v.getMake(),
                    v.getModel(),
                    v.getYear(),
                    v.getColor()
            );
        }
    }

    public record CaseDetail(
            Long id,
            String messageId,
            String fromLicenseKey,
            String caseNo,
            String exporter,
            String vin,
            String destination,
            String status,
            Instant receivedAt,
            Instant repliedAt,
            String certNo,
            String certDocFilename,
            int attachmentCount,
            int vehicleCount,
            List<VehicleItem> vehicles,
            String rawPayload
    ) {
        static CaseDetail from(ReceivedCase rc) {
            // Streams the vehicle collection in its displayOrder sort, so rc must have its
            // vehicles loaded, or still be attached to an open persistence context, when this
            // runs.
            var vehicleItems = rc.getVehicles().stream()
                    .map(VehicleItem::from)
                    .toList();
            // Unlike the summary, the detail also exposes the certificate file name, the
            // attachment count and the full raw payload text.
            return new CaseDetail(
                    rc.getId(),
                    rc.getMessageId(),
                    rc.getFromLicenseKey(),
                    rc.getCaseNo(),
                    rc.getExporter(),
                    rc.getVin(),
                    rc.getDestination(),
                    rc.getStatus().name(),
                    rc.getReceivedAt(),
                    rc.getRepliedAt(),
                    rc.getCertNo(),
                    rc.getCertDocFilename(),
                    rc.getAttachmentCount(),
                    rc.getVehicleCount(),
                    vehicleItems,
                    rc.getRawPayload()
            );
        }
    }

    /**
     * success is always true when this is built, because failures return the error map instead.
     */
    public record ReplyResponse(boolean success, Instant repliedAt, String certNo) {}
}
