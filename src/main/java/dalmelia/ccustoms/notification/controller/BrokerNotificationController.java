/*
 * Exposes broker notifications over REST under /api/notifications: a recent list, an unread
 * summary, marking one notification read, and marking all read. Every endpoint hands the same
 * fixed on-prem company id to BrokerNotificationService, so all callers see and change one shared
 * set of notifications no matter who is signed in. The controller only forwards calls and wraps
 * their results, and any exception from the service passes on to Spring's handling.
 */
package dalmelia.ccustoms.notification.controller;

import dalmelia.ccustoms.auth.UserPrincipal;
import dalmelia.ccustoms.common.TenantEntity;
import dalmelia.ccustoms.notification.dto.BrokerNotificationResponse;
import dalmelia.ccustoms.notification.dto.BrokerNotificationSummaryResponse;
import dalmelia.ccustoms.notification.service.BrokerNotificationService;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.http.ResponseEntity;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/notifications")
@RequiredArgsConstructor
public class BrokerNotificationController {

    private final BrokerNotificationService notificationService;

    /**
     * GET /api/notifications returns the service's list for the fixed company unchanged, with
     * status 200.
     */
    @GetMapping
    public ResponseEntity<List<BrokerNotificationResponse>> listRecent(
            @AuthenticationPrincipal UserPrincipal principal) {
        // onprem 단일 회사 id 사용 (principal 미사용)
        return ResponseEntity.ok(notificationService.listRecent(TenantEntity.ONPREM_COMPANY_ID));
    }

    /**
     * GET /summary returns the unread count and a notification list exactly as the service builds
     * them.
     */
    @GetMapping("/summary")
    public ResponseEntity<BrokerNotificationSummaryResponse> getSummary(
            @AuthenticationPrincipal UserPrincipal principal) {
        // onprem 단일 회사 id 사용 (principal 미사용)
        return ResponseEntity.ok(notificationService.getSummary(TenantEntity.ONPREM_COMPANY_ID));
    }

    /**
     * The id comes from the path, and Spring rejects a non-numeric value before this method runs.
     */
    @PatchMapping("/{notificationId}/read")
    public ResponseEntity<String> markRead(
            @AuthenticationPrincipal UserPrincipal principal,
            @PathVariable Long notificationId
    ) {
        // onprem 단일 회사 id 사용 (principal 미사용)
        notificationService.markRead(TenantEntity.ONPREM_COMPANY_ID, notificationId);
        // The plain-text "ok" body is sent only when markRead returns without throwing.
        return ResponseEntity.ok("ok");
    }

    @PatchMapping("/read-all")
    public ResponseEntity<String> markAllRead(
            @AuthenticationPrincipal UserPrincipal principal
    ) {
        // onprem 단일 회사 id 사용 (principal 미사용)
        notificationService.markAllRead(TenantEntity.ONPREM_COMPANY_ID);
        return ResponseEntity.ok("ok");
    }
}
