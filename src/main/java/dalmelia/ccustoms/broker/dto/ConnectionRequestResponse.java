/*
 * Flattens a BrokerConnectionRequest into an API response. The status is given as its enum name,
 * and the matched client's id and company name become nulls when no client is linked.
 */
package dalmelia.ccustoms.broker.dto;

import dalmelia.ccustoms.broker.entity.BrokerConnectionRequest;
import dalmelia.ccustoms.client.Client;

import java.time.Instant;

public record ConnectionRequestResponse(
        Long id,
        String exporterCompanyName,
        String exporterBusinessNumber,
        String status,
        Long matchedClientId,
        String matchedClientName,
        Instant requestedAt,
        Instant respondedAt
) {
    public static ConnectionRequestResponse from(BrokerConnectionRequest r) {
        // Reading the company name loads the lazy client, so this needs an open persistence
        // context; BrokerConnectionService calls it inside its transactions.
        Client c = r.getMatchedClient();
        return new ConnectionRequestResponse(
                r.getId(),
                r.getExporterCompanyName(),
                r.getExporterBusinessNumber(),
                r.getStatus().name(),
                c != null ? c.getId() : null,
                c != null ? c.getCompanyName() : null,
                r.getRequestedAt(),
                r.getRespondedAt());
    }
}
