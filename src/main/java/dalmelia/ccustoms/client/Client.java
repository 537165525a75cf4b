/*
 * JPA entity for a client company scoped to a tenant. It holds a required name of up to 200
 * characters and an optional business number. New instances come from the static factory, since
 * the no-arg constructor is protected.
 */
package dalmelia.ccustoms.client;

import dalmelia.ccustoms.common.TenantEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;

/** 거래처(수출자 화주) — 브로커 케이스와 연결 요청이 가리킨다. */
@Getter
@Entity
@Table(name = "client")
@NoArgsConstructor(access = AccessLevel.PROTECTED)
public class Client extends TenantEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "company_name", nullable = false, length = 200)
    private String companyName;

    @Column(name = "business_number", length = 20)
    private String businessNumber;

    /**
     * Sets the inherited companyId field directly. The id stays null until the entity is persisted
     * and the IDENTITY column assigns it.
     */
    public static Client create(Long companyId, String companyName, String businessNumber) {
        Client c = new Client();
        c.companyId = companyId;
        c.companyName = companyName;
        c.businessNumber = businessNumber;
        return c;
    }
}
