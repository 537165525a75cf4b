/*
 * Runs the broker's actions on exporter connection requests inside transactions: list, count
 * pending, approve, reject, relink a client and disconnect. Each action loads the request by both
 * its id and the broker id, so another company's request gives 404 just like a missing one. It
 * then checks the status, calls the entity mutator, and returns a response built from the
 * still-managed entity. Changes are flushed on commit without an explicit save.
 */
package dalmelia.ccustoms.broker.service;

import dalmelia.ccustoms.broker.dto.ConnectionRequestResponse;
import dalmelia.ccustoms.broker.entity.BrokerConnectionRequest;
import dalmelia.ccustoms.broker.entity.ConnectionStatus;
import dalmelia.ccustoms.broker.repository.BrokerConnectionRequestRepository;
import dalmelia.ccustoms.client.Client;
import dalmelia.ccustoms.client.ClientRepository;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.server.ResponseStatusException;

/**
 * 수출자 연결 요청 처리.
 * 승인·거절은 PENDING 에서만, 거래처 연결·연결 해제는 APPROVED 에서만 가능 (그 외 409).
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class BrokerConnectionService {

    private final BrokerConnectionRequestRepository repository;
    private final ClientRepository clientRepository;

    @Transactional(readOnly = true)
    public List<ConnectionRequestResponse> listRequests(Long brokerId, String status) {
        // A null or blank status lists every request. Otherwise the text is parsed, so " approved
        // " becomes APPROVED, and an unknown name gives 400.
        List<BrokerConnectionRequest> rows = (status == null || status.isBlank())
                ? repository.findAllByCompanyIdOrderByRequestedAtDescIdDesc(brokerId)
                : repository.findAllByCompanyIdAndStatusOrderByRequestedAtDescIdDesc(brokerId, parseStatus(status));
        // Mapping happens inside the read-only transaction, so lazy matched clients can still
        // load.
        return rows.stream().map(ConnectionRequestResponse::from).toList();
    }

    @Transactional(readOnly = true)
    public long pendingCount(Long brokerId) {
        // Uses a count query, so no entities are loaded.
        return repository.countByCompanyIdAndStatus(brokerId, ConnectionStatus.PENDING);
    }

    /** 승인 — 거래처 id 가 있으면 그 거래처를, 없으면 수출자 상호로 새 거래처를 만들어 연결. */
    @Transactional
    public ConnectionRequestResponse approve(Long brokerId, Long connectionId, Long matchedClientId) {
        BrokerConnectionRequest request = load(brokerId, connectionId);
        requireStatus(request, ConnectionStatus.PENDING);
        // A given client id is looked up within the same broker, else 404. Without one, a new
        // Client is saved first; IDENTITY generation gives it an id right away for the log and the
        // response.
        Client client = matchedClientId != null
                ? loadClient(brokerId, matchedClientId)
                : clientRepository.save(Client.create(brokerId, request.getExporterCompanyName(),
                        request.getExporterBusinessNumber()));
        // The status is checked before any client is created, so approving a non-pending request
        // never saves a new client.
        request.approve(client);
        log.info("[BrokerConnection] 승인 id={} clientId={}", connectionId, client.getId());
        return ConnectionRequestResponse.from(request);
    }

    @Transactional
    public ConnectionRequestResponse reject(Long brokerId, Long connectionId) {
        BrokerConnectionRequest request = load(brokerId, connectionId);
        requireStatus(request, ConnectionStatus.PENDING);
        request.reject();
        log.info("[BrokerConnection] 거절 id={}", connectionId);
        return ConnectionRequestResponse.from(request);
    }

    @Transactional
    public ConnectionRequestResponse linkClient(Long brokerId, Long connectionId, Long matchedClientId) {
        BrokerConnectionRequest request = load(brokerId, connectionId);
        requireStatus(request, ConnectionStatus.APPROVED);
        // Only the client link changes; the status and response time stay as set at approval.
        request.linkClient(loadClient(brokerId, matchedClientId));
        log.info("[BrokerConnection] 거래처 연결 id={} clientId={}", connectionId, matchedClientId);
        return ConnectionRequestResponse.from(request);
    }

    @Transactional
    public ConnectionRequestResponse disconnect(Long brokerId, Long connectionId) {
        BrokerConnectionRequest request = load(brokerId, connectionId);
        requireStatus(request, ConnectionStatus.APPROVED);
        request.disconnect();
        log.info("[BrokerConnection] 연결 해제 id={}", connectionId);
        return ConnectionRequestResponse.from(request);
    }

    private BrokerConnectionRequest load(Long brokerId, Long connectionId) {
        return repository.findByIdAndCompanyId(connectionId, brokerId)
                .orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND, "연결 요청을 찾을 수 없습니다."));
    }

    private Client loadClient(Long brokerId, Long clientId) {
        return clientRepository.findByIdAndCompanyId(clientId, brokerId)
                .orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND, "거래처를 찾을 수 없습니다."));
    }

    /**
     * The message names both states, for example REJECTED and PENDING when approving a rejected
     * request.
     */
    private static void requireStatus(BrokerConnectionRequest request, ConnectionStatus expected) {
        if (request.getStatus() != expected) {
            throw new ResponseStatusException(HttpStatus.CONFLICT,
                    "현재 상태(" + request.getStatus() + ")에서는 처리할 수 없습니다. " + expected + " 상태만 가능합니다.");
        }
    }

    private static ConnectionStatus parseStatus(String status) {
        try {
            return ConnectionStatus.valueOf(status.trim().toUpperCase());
        } catch (IllegalArgumentException e) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "알 수 없는 상태입니다: " + status);
        }
    }
}
