/*
 * Turns a notification entity into a read-only response record for serialization, replacing the
 * enum type with its constant name.
 */
package dalmelia.ccustoms.notification.dto;

import dalmelia.ccustoms.notification.entity.BrokerNotification;

import java.time.Instant;

public record BrokerNotificationResponse(
        Long id,
        String type,
        String message,
        boolean read,
        Instant createdAt
) {
    public static BrokerNotificationResponse from(BrokerNotification n) {
        return new BrokerNotificationResponse(n.getId(), n.getType().name(), n.getMessage(), n.isRead(), n.getCreatedAt());
    }
}
