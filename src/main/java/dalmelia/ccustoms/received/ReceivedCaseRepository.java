package dalmelia.ccustoms.received;

import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface ReceivedCaseRepository extends JpaRepository<ReceivedCase, Long> {
    Optional<ReceivedCase> findByMessageId(String messageId);
    Page<ReceivedCase> findAllByOrderByReceivedAtDesc(Pageable pageable);

    /**
     * 차량 컬렉션을 함께 가져오는 쿼리. vehicles 를 LEFT JOIN FETCH 로 한 번에 로드하여
     * LazyInitializationException 과 N+1 조회를 피한다.
     */
    @Query("SELECT rc FROM ReceivedCase rc LEFT JOIN FETCH rc.vehicles WHERE rc.id = :id")
    Optional<ReceivedCase> findByIdWithVehicles(@Param("id") Long id);
}
