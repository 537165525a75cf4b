/*
 * Persists one broker notification per row for a tenant. The factory sets the tenant id, type and
 * message and leaves the notification unread. markRead then sets the read flag; nothing in this
 * class clears it.
 */
package dalmelia.ccustoms.notification.entity;

import dalmelia.ccustoms.common.TenantEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;

/** 브로커 알림 (생성 시각은 BaseEntity.createdAt). */
@Getter
@Entity
@Table(name = "broker_notification")
@NoArgsConstructor(access = AccessLevel.PROTECTED)
public class BrokerNotification extends TenantEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 30)
    private BrokerNotificationType type;

    @Column(nullable = false, length = 500)
    private String message;

    /**
     * The field is mapped to column is_read. Because it is a primitive boolean, a new instance
     * starts as false.
     */
    @Column(name = "is_read", nullable = false)
    private boolean read;

    /**
     * The companyId argument is stored in the inherited tenant field. The id stays null until the
     * row is saved, because IDENTITY lets the database assign it.
     */
    public static BrokerNotification of(Long companyId, BrokerNotificationType type, String message) {
        BrokerNotification n = new BrokerNotification();
        n.companyId = companyId;
        n.type = type;
        n.message = message;
        return n;
    }

    /**
     * This changes only the in-memory flag. For a managed entity, the change reaches the database
     * when the surrounding transaction flushes.
     */
    public void markRead() {
        this.read = true;
    }
}
