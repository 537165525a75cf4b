package dalmelia.ccustoms.brokercase.repository;

import dalmelia.ccustoms.brokercase.entity.BrokerCase;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface BrokerCaseRepository extends JpaRepository<BrokerCase, Long> {

    /** 케이스 + 화물 목록을 한 번에 로드. */
    @Query("SELECT DISTINCT bc FROM BrokerCase bc LEFT JOIN FETCH bc.cargos "
         + "WHERE bc.id = :id AND bc.companyId = :companyId")
    Optional<BrokerCase> findByIdAndCompanyIdWithCargos(@Param("id") Long id, @Param("companyId") Long companyId);

    Optional<BrokerCase> findByCompanyIdAndCaseNumber(Long companyId, String caseNumber);

    /**
     * 케이스 번호, 거래처명, 차대번호, 번호판 중 하나라도 keyword 를 포함(대소문자 무시)하는 케이스, 최근 등록 순.
     * keyword 가 빈 문자열이면 모든 케이스.
     */
    @Query("SELECT DISTINCT bc FROM BrokerCase bc LEFT JOIN bc.client c LEFT JOIN bc.cargos cg "
         + "WHERE bc.companyId = :companyId AND ("
         + " LOWER(bc.caseNumber) LIKE LOWER(CONCAT('%', :keyword, '%'))"
         + " OR LOWER(c.companyName) LIKE LOWER(CONCAT('%', :keyword, '%'))"
         + " OR LOWER(cg.vin) LIKE LOWER(CONCAT('%', :keyword, '%'))"
         + " OR LOWER(cg.plateNo) LIKE LOWER(CONCAT('%', :keyword, '%'))) "
         + "ORDER BY bc.id DESC")
    List<BrokerCase> search(@Param("companyId") Long companyId, @Param("keyword") String keyword);
}
