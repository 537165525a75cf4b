/*
 * Carries an unread notification count together with a list of notification responses.
 */
package dalmelia.ccustoms.notification.dto;

import java.util.List;

public record BrokerNotificationSummaryResponse(
        long unreadCount,
        List<BrokerNotificationResponse> notifications
) {}
