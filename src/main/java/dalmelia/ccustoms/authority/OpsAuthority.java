/*
 * Placeholder authority for OPS. Both submissions only write a log line, and the final one returns
 * the given certificate number unchanged. It always reports itself configured, so it can be
 * selected without any connection settings.
 */
package dalmelia.ccustoms.authority;

import dalmelia.ccustoms.received.ReceivedCase;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/** 옵스 — 미구현 placeholder. */
@Slf4j
@Component
public class OpsAuthority implements CustomsAuthority {
    @Override public String name() { return "OPS"; }
    @Override public String displayName() { return "옵스"; }
    @Override public boolean isConfigured() { return true; }

    @Override
    public void submitTempSave(ReceivedCase r) {
        log.info("[Ops] submitTempSave placeholder caseNo={} vehicleCount={}",
                r.getCaseNo(), r.getVehicleCount());
    }

    @Override
    public String submitFinal(ReceivedCase r, String certNo) {
        log.info("[Ops] submitFinal placeholder caseNo={} certNo={}", r.getCaseNo(), certNo);
        return certNo;
    }
}
