/*
 * Spring Data derives each query from its method name. Every lookup filters by companyId, so a
 * broker reads only its own requests. Lists come newest first, and the descending id breaks ties
 * on equal requestedAt.
 */
package dalmelia.ccustoms.broker.repository;

import dalmelia.ccustoms.broker.entity.BrokerConnectionRequest;
import dalmelia.ccustoms.broker.entity.ConnectionStatus;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface BrokerConnectionRequestRepository extends JpaRepository<BrokerConnectionRequest, Long> {

    List<BrokerConnectionRequest> findAllByCompanyIdOrderByRequestedAtDescIdDesc(Long companyId);

    List<BrokerConnectionRequest> findAllByCompanyIdAndStatusOrderByRequestedAtDescIdDesc(Long companyId, ConnectionStatus status);

    long countByCompanyIdAndStatus(Long companyId, ConnectionStatus status);

    Optional<BrokerConnectionRequest> findByIdAndCompanyId(Long id, Long companyId);
}
