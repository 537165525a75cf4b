/*
 * Holds one broker case per company and case number, with its client, status, ordered cargo list
 * and attachment list. New cases start REGISTERED through create. Cargos are always rebuilt as a
 * whole by replaceCargos, which sets each cargo's parent and position. Attachments are added one
 * at a time through addAttachment, which sets the back-reference that JPA treats as the owning
 * side.
 */
package dalmelia.ccustoms.brokercase.entity;

import dalmelia.ccustoms.client.Client;
import dalmelia.ccustoms.common.TenantEntity;

import jakarta.persistence.CascadeType;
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
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderBy;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import java.util.ArrayList;
import java.util.List;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** 브로커 케이스 (수입화물관리번호 단위) — dalmelia 에서 동기화된다. */
@Getter
@Entity
@Table(name = "broker_case",
        uniqueConstraints = @UniqueConstraint(name = "uk_broker_case_number", columnNames = {"company_id", "case_number"}))
@NoArgsConstructor(access = AccessLevel.PROTECTED)
public class BrokerCase extends TenantEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    // Unique together with company_id, so the same number can exist under different companies.
    @Column(name = "case_number", nullable = false, length = 64)
    private String caseNumber;

    @Setter
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "client_id")
    private Client client;

    @Setter
    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 20)
    private CaseStatus status;

    // Cargos are saved and deleted through this list; displayOrder keeps the list order stable
    // across loads.
    @OneToMany(mappedBy = "brokerCase", cascade = CascadeType.ALL, orphanRemoval = true)
    @OrderBy("displayOrder ASC")
    private List<CaseCargo> cargos = new ArrayList<>();

    // There is no orphanRemoval here, so removing an attachment from the list does not delete its
    // row.
    @OneToMany(mappedBy = "brokerCase", cascade = CascadeType.ALL)
    @OrderBy("id ASC")
    private List<CaseAttachment> attachments = new ArrayList<>();

    public static BrokerCase create(Long companyId, String caseNumber) {
        BrokerCase bc = new BrokerCase();
        bc.companyId = companyId;
        bc.caseNumber = caseNumber;
        bc.status = CaseStatus.REGISTERED;
        return bc;
    }

    /** 화물 목록을 통째로 교체 (기존 행은 orphanRemoval 로 삭제). */
    public void replaceCargos(List<CaseCargo> newCargos) {
        // The existing list instance is cleared rather than replaced, which is what lets
        // orphanRemoval delete the old rows. For example, replacing three cargos with two new ones
        // deletes three rows and inserts two, at displayOrder 0 and 1.
        cargos.clear();
        for (int i = 0; i < newCargos.size(); i++) {
            CaseCargo c = newCargos.get(i);
            c.attachTo(this, i);
            cargos.add(c);
        }
    }

    public void addAttachment(CaseAttachment attachment) {
        attachment.setBrokerCase(this);
        attachments.add(attachment);
    }
}
