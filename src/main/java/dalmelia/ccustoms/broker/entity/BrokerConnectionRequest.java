/*
 * Persists a connection request from an exporter company to this broker, scoped by the inherited
 * company id, with a status, an optional matched Client, and request and response times. The
 * mutators only change fields. BrokerConnectionService checks the current status before calling
 * them, and the changes are saved when its transaction commits.
 */
package dalmelia.ccustoms.broker.entity;

import dalmelia.ccustoms.client.Client;
import dalmelia.ccustoms.common.TenantEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.time.Instant;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;

/** 수출자 회사가 이 브로커에게 보낸 연결 요청. companyId 가 브로커(onprem 회사) id. */
@Getter
@Entity
@Table(name = "broker_connection_request")
@NoArgsConstructor(access = AccessLevel.PROTECTED)
public class BrokerConnectionRequest extends TenantEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "exporter_company_name", nullable = false, length = 200)
    private String exporterCompanyName;

    @Column(name = "exporter_business_number", length = 20)
    private String exporterBusinessNumber;

    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 20)
    private ConnectionStatus status;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "matched_client_id")
    private Client matchedClient;

    @Column(name = "requested_at", nullable = false)
    private Instant requestedAt;

    @Column(name = "responded_at")
    private Instant respondedAt;

    /**
     * Only approve and reject set respondedAt; linkClient and disconnect leave it as it was.
     */
    public void approve(Client client) {
        this.status = ConnectionStatus.APPROVED;
        this.matchedClient = client;
        this.respondedAt = Instant.now();
    }

    public void reject() {
        this.status = ConnectionStatus.REJECTED;
        this.respondedAt = Instant.now();
    }

    /**
     * Replaces the matched client without touching the status or the response time.
     */
    public void linkClient(Client client) {
        this.matchedClient = client;
    }

    /**
     * Only the status changes; matchedClient and respondedAt stay as they were.
     */
    public void disconnect() {
        this.status = ConnectionStatus.DISCONNECTED;
    }
}
