/*
 * Admin-only endpoint at POST /api/admin/dalmelia-sync/cases that passes a validated case sync
 * request to DalmeliaCaseSyncService and returns its response as 200 OK.
 */
package dalmelia.ccustoms.integration.dalmelia.controller;

import dalmelia.ccustoms.auth.UserPrincipal;
import dalmelia.ccustoms.common.TenantEntity;
import dalmelia.ccustoms.integration.dalmelia.dto.DalmeliaSyncCaseRequest;
import dalmelia.ccustoms.integration.dalmelia.dto.DalmeliaSyncCaseResponse;
import dalmelia.ccustoms.integration.dalmelia.service.DalmeliaCaseSyncService;

import jakarta.validation.Valid;

import lombok.RequiredArgsConstructor;

import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/admin/dalmelia-sync")
@RequiredArgsConstructor
public class DalmeliaCaseSyncController {

    private final DalmeliaCaseSyncService dalmeliaCaseSyncService;

    @PostMapping("/cases")
    @PreAuthorize("hasRole('ADMIN')")
    public ResponseEntity<DalmeliaSyncCaseResponse> syncCase(
            @AuthenticationPrincipal UserPrincipal me,
            @Valid @RequestBody DalmeliaSyncCaseRequest req
    ) {
        // The tenant passed to the service is always the fixed on-prem company id, never one taken
        // from the principal or the request.
        return ResponseEntity.ok(dalmeliaCaseSyncService.syncCase(TenantEntity.ONPREM_COMPANY_ID, req));
    }
}
