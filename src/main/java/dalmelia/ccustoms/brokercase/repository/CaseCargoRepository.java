/*
 * Spring Data JPA access to case cargo rows, with a derived query listing one case's cargos.
 */
package dalmelia.ccustoms.brokercase.repository;

import dalmelia.ccustoms.brokercase.entity.CaseCargo;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface CaseCargoRepository extends JpaRepository<CaseCargo, Long> {

    List<CaseCargo> findAllByBrokerCaseId(Long brokerCaseId);
}
