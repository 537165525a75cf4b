/*
 * Runs a read-only keyword search over one company's broker cases and maps each repository result
 * to a CaseSearchResponse.
 */
package dalmelia.ccustoms.brokercase.service;

import dalmelia.ccustoms.brokercase.dto.CaseSearchResponse;
import dalmelia.ccustoms.brokercase.repository.BrokerCaseRepository;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/** 케이스 검색 — 케이스 번호, 거래처명, 차대번호, 번호판. */
@Service
@RequiredArgsConstructor
public class BrokerCaseSearchService {

    private final BrokerCaseRepository caseRepository;

    @Transactional(readOnly = true)
    public List<CaseSearchResponse> search(Long companyId, String keyword) {
        // A null keyword becomes the empty string and surrounding spaces are dropped, so the
        // repository always gets a non-null, trimmed term.
        String k = keyword == null ? "" : keyword.trim();
        return caseRepository.search(companyId, k).stream()
                .map(CaseSearchResponse::from)
                .toList();
    }
}
