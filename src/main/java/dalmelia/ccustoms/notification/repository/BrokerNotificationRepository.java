/*
 * Spring Data repository for broker notifications. Each query declared here filters by company id,
 * so results and updates stay within one tenant.
 */
package dalmelia.ccustoms.notification.repository;

import dalmelia.ccustoms.notification.entity.BrokerNotification;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface BrokerNotificationRepository extends JpaRepository<BrokerNotification, Long> {

    /**
     * Derived query that sorts by creation time, newest first, breaks ties by descending id and
     * returns at most 50 rows.
     */
    List<BrokerNotification> findTop50ByCompanyIdOrderByCreatedAtDescIdDesc(Long companyId);

    long countByCompanyIdAndReadFalse(Long companyId);

    Optional<BrokerNotification> findByIdAndCompanyId(Long id, Long companyId);

    /**
     * This bulk JPQL update does not touch entities already loaded in the persistence context. It
     * returns the number of rows changed.
     */
    @Modifying
    @Query("UPDATE BrokerNotification n SET n.read = true WHERE n.companyId = :companyId AND n.read = false")
    int markAllRead(@Param("companyId") Long companyId);
}
