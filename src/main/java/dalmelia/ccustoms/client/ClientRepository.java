package dalmelia.ccustoms.client;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Spring Data repository for Client whose derived queries scope each lookup to one company. The
 * name lookup returns the lowest-id match.
 */
public interface ClientRepository extends JpaRepository<Client, Long> {

    Optional<Client> findByIdAndCompanyId(Long id, Long companyId);

    Optional<Client> findFirstByCompanyIdAndCompanyNameOrderByIdAsc(Long companyId, String companyName);
}
