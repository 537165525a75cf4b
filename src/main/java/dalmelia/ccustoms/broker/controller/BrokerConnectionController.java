/*
 * REST endpoints under /api/broker-connection for reviewing broker connection requests. They list
 * requests, count pending ones, and approve, reject, link or disconnect one request by id. Every
 * handler passes the fixed TenantEntity.ONPREM_COMPANY_ID tenant to BrokerConnectionService
 * instead of a value taken from the request, and wraps the service result in a 200 response.
 */
package dalmelia.ccustoms.broker.controller;

import dalmelia.ccustoms.auth.UserPrincipal;
import dalmelia.ccustoms.broker.dto.ConnectionRequestResponse;
import dalmelia.ccustoms.broker.service.BrokerConnectionService;
import dalmelia.ccustoms.common.TenantEntity;

import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.http.ResponseEntity;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/broker-connection")
@RequiredArgsConstructor
public class BrokerConnectionController {

    /**
     * Holds all connection-request logic; the controller only maps HTTP parameters onto its calls.
     */
    private final BrokerConnectionService service;

    @GetMapping("/requests")
    public ResponseEntity<List<ConnectionRequestResponse>> listRequests(
            @AuthenticationPrincipal UserPrincipal principal,
            @RequestParam(required = false) String status) {
        // Status is optional, and the service receives null when it is omitted.
        return ResponseEntity.ok(service.listRequests(TenantEntity.ONPREM_COMPANY_ID, status));
    }

    @GetMapping("/requests/pending-count")
    public ResponseEntity<Map<String, Long>> pendingCount(
            @AuthenticationPrincipal UserPrincipal principal) {
        // Wraps the count in a single-key map, so the body is a JSON object such as {"count": 3}.
        return ResponseEntity.ok(Map.of("count", service.pendingCount(TenantEntity.ONPREM_COMPANY_ID)));
    }

    @PatchMapping("/requests/{connectionId}/approve")
    public ResponseEntity<ConnectionRequestResponse> approve(
            @AuthenticationPrincipal UserPrincipal principal,
            @PathVariable Long connectionId,
            @RequestParam(required = false) Long matchedClientId) {
        // Here matchedClientId is optional and reaches the service as null when omitted. The link
        // endpoint, by contrast, requires it.
        return ResponseEntity.ok(service.approve(TenantEntity.ONPREM_COMPANY_ID, connectionId, matchedClientId));
    }

    @PatchMapping("/requests/{connectionId}/reject")
    public ResponseEntity<ConnectionRequestResponse> reject(
            @AuthenticationPrincipal UserPrincipal principal,
            @PathVariable Long connectionId) {
        return ResponseEntity.ok(service.reject(TenantEntity.ONPREM_COMPANY_ID, connectionId));
    }

    @PatchMapping("/requests/{connectionId}/link")
    public ResponseEntity<ConnectionRequestResponse> linkClient(
            @AuthenticationPrincipal UserPrincipal principal,
            @PathVariable Long connectionId,
            @RequestParam Long matchedClientId) {
        // matchedClientId is required here, so a request without it fails parameter binding before
        // the service is called.
        return ResponseEntity.ok(service.linkClient(TenantEntity.ONPREM_COMPANY_ID, connectionId, matchedClientId));
    }

    @PatchMapping("/requests/{connectionId}/disconnect")
    public ResponseEntity<ConnectionRequestResponse> disconnect(
            @AuthenticationPrincipal UserPrincipal principal,
            @PathVariable Long connectionId) {
        // Like reject, this takes only the path id and returns the service's DTO for that request.
        return ResponseEntity.ok(service.disconnect(TenantEntity.ONPREM_COMPANY_ID, connectionId));
    }
}
