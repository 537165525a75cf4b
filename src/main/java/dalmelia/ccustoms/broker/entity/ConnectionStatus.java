/*
 * Request states; BrokerConnectionService acts only on PENDING and APPROVED.
 */
package dalmelia.ccustoms.broker.entity;

public enum ConnectionStatus {
    PENDING,
    APPROVED,
    REJECTED,
    DISCONNECTED
}
