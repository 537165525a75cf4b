/*
 * Gives persisted subclasses a required company_id column, and fills it with the fixed value 1
 * before each insert when no company id was set, so callers may leave it unset.
 */
package dalmelia.ccustoms.common;

import jakarta.persistence.Column;
import jakarta.persistence.EntityListeners;
import jakarta.persistence.MappedSuperclass;
import jakarta.persistence.PrePersist;

import lombok.Getter;

@Getter
@MappedSuperclass
@EntityListeners(TenantEntity.OnpremCompanyIdFiller.class)
public abstract class TenantEntity extends BaseEntity {

    /** onprem 단일 시스템 고정 회사 id */
    public static final long ONPREM_COMPANY_ID = 1L;

    @Column(name = "company_id", nullable = false)
    protected Long companyId;

    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }

    /** INSERT 경로에서 companyId 미설정이면 onprem 상수로 채움 (사일런트 NULL 회피) */
    public static class OnpremCompanyIdFiller {
        @PrePersist
        public void prePersist(TenantEntity e) {
            // An id already set, even one other than 1, is kept; only null is replaced.
            if (e.getCompanyId() == null) {
                e.setCompanyId(ONPREM_COMPANY_ID);
            }
        }
    }
}
