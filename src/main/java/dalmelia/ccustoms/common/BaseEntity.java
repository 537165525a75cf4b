/*
 * Mapped superclass that stamps each entity's creation time once, on first insert. A value that is
 * already set is kept, and the column is never updated.
 */
package dalmelia.ccustoms.common;

import jakarta.persistence.Column;
import jakarta.persistence.MappedSuperclass;
import jakarta.persistence.PrePersist;

import java.time.Instant;

import lombok.Getter;

/** 모든 엔티티 공통: 생성 시각 (INSERT 시 채움). */
@Getter
@MappedSuperclass
public abstract class BaseEntity {

    @Column(name = "created_at", nullable = false, updatable = false)
    private Instant createdAt;

    @PrePersist
    protected void fillCreatedAt() {
        if (createdAt == null) {
            createdAt = Instant.now();
        }
    }
}
