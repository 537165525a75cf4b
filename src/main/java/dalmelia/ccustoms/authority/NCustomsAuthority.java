/*
 * Sends received cases to NCustoms through the export service. A temporary save parses the case's
 * stored JSON into a payload and hands it to the service, while a final filing only logs and
 * returns the certificate number. The service is looked up on every call rather than held in a
 * field, so this authority still loads when no service bean exists.
 */
package dalmelia.ccustoms.authority;

import dalmelia.ccustoms.authority.ncustoms.NcustomsCasePayload;
import dalmelia.ccustoms.ncustoms.service.NcustomsExportService;
import dalmelia.ccustoms.received.ReceivedCase;

import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class NCustomsAuthority implements CustomsAuthority {

    /**
     * Resolved lazily: getIfAvailable yields null when no export service bean is registered.
     */
    private final ObjectProvider<NcustomsExportService> serviceProvider;
    private final ObjectMapper objectMapper;

    public NCustomsAuthority(ObjectProvider<NcustomsExportService> serviceProvider, ObjectMapper objectMapper) {
        this.serviceProvider = serviceProvider;
        this.objectMapper = objectMapper;
    }

    @Override public String name() { return "NCUSTOMS"; }
    @Override public String displayName() { return "NCustoms (엔컴)"; }
    @Override
    public boolean isConfigured() {
        NcustomsExportService svc = serviceProvider.getIfAvailable();
        // Counts as configured only when the service exists and reports a live connection.
        return svc != null && svc.isConnected();
    }

    @Override
    public void submitTempSave(ReceivedCase r) {
        NcustomsExportService svc = serviceProvider.getIfAvailable();
        if (svc == null) {
            log.warn("[NCustoms] DB 미설정 — 임시저장 건너뜀 caseNo={}", r.getCaseNo());
            return;
        }
        // rawPayload(JSON) 에서 발행 단위 body 파싱 후 임시저장
        NcustomsCasePayload payload = parsePayload(r);
        // A blank or malformed payload stops the save here instead of sending a partial record.
        if (payload == null) {
            log.warn("[NCustoms] payload 파싱 실패 — 임시저장 중단 caseNo={}", r.getCaseNo());
            return;
        }
        svc.tempSave(payload, r.getCaseNo());
    }

    @Override
    public String submitFinal(ReceivedCase r, String certNo) {
        // 본신고/필증은 NCustoms 쪽에서 처리 — 본 시스템은 no-op
        log.info("[NCustoms] submitFinal — 본신고/필증은 NCustoms 에서 처리됨(no-op). caseNo={} certNo={}",
                r.getCaseNo(), certNo);
        // The certificate number is returned unchanged.
        return certNo;
    }

    private NcustomsCasePayload parsePayload(ReceivedCase r) {
        String raw = r.getRawPayload();
        // Null or whitespace-only JSON returns null, which the caller treats the same as a parse
        // failure.
        if (raw == null || raw.isBlank()) return null;
        try {
            return objectMapper.readValue(raw, NcustomsCasePayload.class);
        } catch (Exception e) {
            log.warn("[NCustoms] rawPayload 파싱 실패 caseNo={}: {}", r.getCaseNo(), e.getMessage());
            return null;
        }
    }
}
