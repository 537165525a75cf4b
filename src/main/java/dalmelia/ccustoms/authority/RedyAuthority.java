/*
 * Placeholder authority for REDY that mirrors OPS. Both submissions only log the case number, and
 * the final one returns the certificate number it received. It always reports itself configured,
 * so selecting it needs no connection settings at all.
 */
package dalmelia.ccustoms.authority;

import dalmelia.ccustoms.received.ReceivedCase;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/** 레디 — 미구현 placeholder. */
@Slf4j
@Component
public class RedyAuthority implements CustomsAuthority {
    @Override public String name() { return "REDY"; }
    @Override public String displayName() { return "레디"; }
    @Override public boolean isConfigured() { return true; }

    @Override
    public void submitTempSave(ReceivedCase r) {
        log.info("[Redy] submitTempSave placeholder caseNo={} vehicleCount={}",
                r.getCaseNo(), r.getVehicleCount());
    }

    @Override
    public String submitFinal(ReceivedCase r, String certNo) {
        log.info("[Redy] submitFinal placeholder caseNo={} certNo={}", r.getCaseNo(), certNo);
        return certNo;
    }
}
