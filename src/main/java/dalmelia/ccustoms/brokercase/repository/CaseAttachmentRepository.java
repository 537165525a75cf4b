/*
 * Spring Data JPA repository for case attachments, with derived queries that list a case's
 * attachments, optionally filtered by source, or fetch one attachment only when it belongs to the
 * given case.
 */
package dalmelia.ccustoms.brokercase.repository;

import dalmelia.ccustoms.brokercase.entity.AttachmentSource;
import dalmelia.ccustoms.brokercase.entity.CaseAttachment;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface CaseAttachmentRepository extends JpaRepository<CaseAttachment, Long> {

    List<CaseAttachment> findAllByBrokerCaseId(Long brokerCaseId);

    List<CaseAttachment> findAllByBrokerCaseIdAndSource(Long brokerCaseId, AttachmentSource source);

    Optional<CaseAttachment> findByIdAndBrokerCaseId(Long id, Long brokerCaseId);
}
