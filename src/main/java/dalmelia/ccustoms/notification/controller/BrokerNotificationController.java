package dalmelia.ccustoms.notification.controller;

import dalmelia.ccustoms.auth.UserPrincipal;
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

    @GetMapping
    public ResponseEntity<List<BrokerNotificationResponse>> listRecent(
            @AuthenticationPrincipal UserPrincipal principal) {
        // 고정 브로커 id 1L 사용 (principal 미사용)
        return ResponseEntity.ok(notificationService.listRecent(1L));
    }

    @GetMapping("/summary")
    public ResponseEntity<BrokerNotificationSummaryResponse> getSummary(
            @AuthenticationPrincipal UserPrincipal principal) {
        // 고정 브로커 id 1L 사용 (principal 미사용)
        return ResponseEntity.ok(notificationService.getSummary(1L));
    }

    @PatchMapping("/{notificationId}/read")
    public ResponseEntity<String> markRead(
            @AuthenticationPrincipal UserPrincipal principal,
            @PathVariable Long notificationId
    ) {
        // 고정 브로커 id 1L 사용 (principal 미사용)
        notificationService.markRead(1L, notificationId);
        return ResponseEntity.ok("ok");
    }

    @PatchMapping("/read-all")
    public ResponseEntity<String> markAllRead(
            @AuthenticationPrincipal UserPrincipal principal
    ) {
        // 고정 브로커 id 1L 사용 (principal 미사용)
        notificationService.markAllRead(1L);
        return ResponseEntity.ok("ok");
    }
}
