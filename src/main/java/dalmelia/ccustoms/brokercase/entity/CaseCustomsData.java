/*
 * Links a customs data row to exactly one broker case. The unique, non-null join column lets the
 * database hold at most one row per case. The relation is owned here, since BrokerCase has no
 * field pointing back.
 */
package dalmelia.ccustoms.brokercase.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;

/** 케이스의 신고 데이터 (케이스당 최대 1행). */
@Getter
@Entity
@Table(name = "case_customs_data")
@NoArgsConstructor(access = AccessLevel.PROTECTED)
public class CaseCustomsData {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @OneToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "broker_case_id", nullable = false, unique = true)
    private BrokerCase brokerCase;
}
