/*
 * Service over the notification repository. Each method takes a broker id and passes it to the
 * repository as the company id. Writes run in transactions, and reads map entities to response
 * records inside read-only transactions. getSummary calls listRecent, so the summary and the list
 * share the same 50-row ordering.
 */
package dalmelia.ccustoms.notification.service;

import dalmelia.ccustoms.notification.dto.BrokerNotificationResponse;
import dalmelia.ccustoms.notification.dto.BrokerNotificationSummaryResponse;
import dalmelia.ccustoms.notification.entity.BrokerNotification;
import dalmelia.ccustoms.notification.entity.BrokerNotificationType;
import dalmelia.ccustoms.notification.repository.BrokerNotificationRepository;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.server.ResponseStatusException;

/** 브로커 알림: 기록, 최근 50건, 안 읽은 수, 읽음 처리. */
@Service
@RequiredArgsConstructor
public class BrokerNotificationService {

    private final BrokerNotificationRepository repository;

    @Transactional
    public void record(Long brokerId, BrokerNotificationType type, String message) {
        repository.save(BrokerNotification.of(brokerId, type, message));
    }

    @Transactional(readOnly = true)
    public List<BrokerNotificationResponse> listRecent(Long brokerId) {
        return repository.findTop50ByCompanyIdOrderByCreatedAtDescIdDesc(brokerId).stream()
                .map(BrokerNotificationResponse::from)
                .toList();
    }

    @Transactional(readOnly = true)
    public BrokerNotificationSummaryResponse getSummary(Long brokerId) {
        // The unread count covers all rows, not only the 50 returned. For example, 70 unread
        // notifications give a count of 70 alongside 50 items.
        return new BrokerNotificationSummaryResponse(
                repository.countByCompanyIdAndReadFalse(brokerId), listRecent(brokerId));
    }

    @Transactional
    public void markRead(Long brokerId, Long notificationId) {
        // The lookup matches both id and company id. An id that belongs to another company
        // therefore gets the same 404 as a missing one. The read flag is written at commit.
        repository.findByIdAndCompanyId(notificationId, brokerId)
                .orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND, "알림을 찾을 수 없습니다."))
                .markRead();
    }

    @Transactional
    public void markAllRead(Long brokerId) {
        // The changed-row count is discarded. When nothing is unread, the update simply changes
        // zero rows.
        repository.markAllRead(brokerId);
    }
}
