/*
 * Spring Data JPA access to customs data rows, looked up by case as an Optional that is empty when
 * the case has none.
 */
package dalmelia.ccustoms.brokercase.repository;

import dalmelia.ccustoms.brokercase.entity.CaseCustomsData;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface CaseCustomsDataRepository extends JpaRepository<CaseCustomsData, Long> {

    Optional<CaseCustomsData> findByBrokerCaseId(Long brokerCaseId);
}
