/*
 * Upserts a broker case from a dalmelia request inside one transaction. It finds the case by
 * company and trimmed case number and creates it if absent. It then sets the case's client by
 * name, creating the client if needed, and replaces the whole cargo list. Blank text from the
 * request is stored as null. The response reports whether the case was new and how many cargos it
 * now holds.
 */
package dalmelia.ccustoms.integration.dalmelia.service;

import dalmelia.ccustoms.brokercase.entity.BrokerCase;
import dalmelia.ccustoms.brokercase.entity.CaseCargo;
import dalmelia.ccustoms.brokercase.repository.BrokerCaseRepository;
import dalmelia.ccustoms.client.Client;
import dalmelia.ccustoms.client.ClientRepository;
import dalmelia.ccustoms.integration.dalmelia.dto.DalmeliaSyncCaseRequest;
import dalmelia.ccustoms.integration.dalmelia.dto.DalmeliaSyncCaseResponse;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * dalmelia 케이스 → 브로커 케이스 동기화.
 * 회사 안에서 케이스 번호로 찾아 없으면 만들고, 있으면 거래처와 화물 목록을 요청대로 교체한다.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class DalmeliaCaseSyncService {

    private final BrokerCaseRepository caseRepository;
    private final ClientRepository clientRepository;

    @Transactional
    public DalmeliaSyncCaseResponse syncCase(Long companyId, DalmeliaSyncCaseRequest req) {
        // Trimmed before lookup so that " A-1 " and "A-1" resolve to the same case.
        String caseNumber = req.caseNumber().trim();
        BrokerCase existing = caseRepository.findByCompanyIdAndCaseNumber(companyId, caseNumber).orElse(null);
        boolean created = existing == null;
        BrokerCase brokerCase = created ? BrokerCase.create(companyId, caseNumber) : existing;

        // A blank or missing client name sets the client to null rather than keeping the current
        // one.
        brokerCase.setClient(resolveClient(companyId, req.clientCompanyName()));

        // A null cargo list is treated as an empty list before replacement.
        List<DalmeliaSyncCaseRequest.Cargo> cargos = req.cargos() == null ? List.of() : req.cargos();
        brokerCase.replaceCargos(cargos.stream()
                .map(c -> CaseCargo.of(blankToNull(c.itemName()), blankToNull(c.vin()), blankToNull(c.plateNo())))
                .toList());

        BrokerCase saved = caseRepository.save(brokerCase);
        log.info("[DalmeliaSync] caseNumber={} created={} cargoCount={}", caseNumber, created, saved.getCargos().size());
        return new DalmeliaSyncCaseResponse(saved.getId(), saved.getCaseNumber(), created, saved.getCargos().size());
    }

    /** 상호로 거래처를 찾고, 없으면 만든다. 상호가 비어 있으면 거래처 없음. */
    private Client resolveClient(Long companyId, String companyName) {
        String name = blankToNull(companyName);
        if (name == null) {
            return null;
        }
        // Reuses the lowest-id client with this exact name, so duplicate names do not cause a
        // failure. Otherwise it saves a new client with no business number.
        return clientRepository.findFirstByCompanyIdAndCompanyNameOrderByIdAsc(companyId, name)
                .orElseGet(() -> clientRepository.save(Client.create(companyId, name, null)));
    }

    private static String blankToNull(String s) {
        return s == null || s.isBlank() ? null : s.trim();
    }
}
