/*
 * JPA entity for an inbound case message and its reply state, owning an ordered list of vehicle
 * rows. The received factory builds a new row in RECEIVED status stamped with the current time.
 * Later, reply records the certificate number and file name, switches the status to REPLIED and
 * stamps the reply time. Vehicles are attached through addVehicle and are saved, updated and
 * deleted together with the case through the cascade and orphan removal on the collection.
 */
package dalmelia.ccustoms.received;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Lob;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderBy;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;

@Entity
@Table(name = "received_case", indexes = {
        @Index(name = "idx_received_case_message_id", columnList = "message_id", unique = true),
        @Index(name = "idx_received_case_status_received_at", columnList = "status, received_at")
})
@Getter
@NoArgsConstructor
public class ReceivedCase {

    // ── 식별 ────────────────────────────────────────────────────────────────
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    // The column flag and the named index both make this value unique, so saving a second case
    // with the same message id fails with a constraint violation instead of creating a duplicate.
    @Column(name = "message_id", nullable = false, unique = true, length = 64)
    private String messageId;

    @Column(name = "from_license_key", nullable = false, length = 32)
    private String fromLicenseKey;

    @Column(name = "case_no", length = 64)
    private String caseNo;

    // ── 화물 기본 정보 ────────────────────────────────────────────────────────
    @Column(name = "exporter", length = 200)
    private String exporter;

    /**
     * VIN 은 차량 row({@link ReceivedCaseVehicle}) 기준으로 관리됨. 이 컬럼은 deprecated.
     */
    @Deprecated
    @Column(name = "vin", length = 32)
    private String vin;

    @Column(name = "destination", length = 100)
    private String destination;

    // ── 원본 보관 ────────────────────────────────────────────────────────────
    @Lob
    @Column(name = "raw_payload", nullable = false, columnDefinition = "TEXT")
    private String rawPayload;

    @Column(name = "attachment_count", nullable = false)
    private int attachmentCount;

    // ── 상태 ────────────────────────────────────────────────────────────────
    @Column(name = "status", nullable = false, length = 20)
    @Enumerated(EnumType.STRING)
    private Status status;

    @Column(name = "received_at", nullable = false)
    private Instant receivedAt;

    @Column(name = "replied_at")
    private Instant repliedAt;

    @Column(name = "cert_no", length = 64)
    private String certNo;

    @Column(name = "cert_doc_filename", length = 255)
    private String certDocFilename;

    // ── 수신 CASE 상세 ─────────────────────────────────────────────────────
    @Column(name = "ssn", length = 14)
    private String ssn;

    // The vehicle side owns the link through its receivedCase field (mappedBy). Removing a vehicle
    // from this list deletes its row on flush, and loading returns the vehicles sorted by
    // displayOrder.
    @OneToMany(mappedBy = "receivedCase", cascade = CascadeType.ALL, orphanRemoval = true)
    @OrderBy("displayOrder ASC")
    private List<ReceivedCaseVehicle> vehicles = new ArrayList<>();

    // ── 생성 / 상태 변경 ──────────────────────────────────────────────────────

    /** 수신 인바운드 생성 (상태 RECEIVED). */
    public static ReceivedCase received(
            String messageId,
            String fromLicenseKey,
            String caseNo,
            String exporter,
            String vin,
            String destination,
            String rawPayload,
            int attachmentCount
    ) {
        // The id stays null until the row is inserted, because the database identity column
        // generates it; repliedAt, certNo and certDocFilename stay null until reply is called.
        var rc = new ReceivedCase();
        rc.messageId        = messageId;
        rc.fromLicenseKey   = fromLicenseKey;
        rc.caseNo           = caseNo;
        rc.exporter         = exporter;
        rc.vin              = vin;
        rc.destination      = destination;
        rc.rawPayload       = rawPayload;
        rc.attachmentCount  = attachmentCount;
        rc.status           = Status.RECEIVED;
        rc.receivedAt       = Instant.now();
        return rc;
    }

    // No status check is made, so calling this on a case that was already replied replaces its
    // certificate number, file name and reply time.
    public void reply(String certNo, String certDocFilename) {
        this.certNo          = certNo;
        this.certDocFilename = certDocFilename;
        this.status          = Status.REPLIED;
        this.repliedAt       = Instant.now();
    }

    public void addVehicle(ReceivedCaseVehicle v) {
        this.vehicles.add(v);
    }

    /** 차량 대수. */
    public int getVehicleCount() {
        // Counts the list in memory, so on a managed entity this loads the vehicle collection if
        // it has not been loaded yet.
        return vehicles.size();
    }

    // ── 상태 열거형 ──────────────────────────────────────────────────────────
    public enum Status {
        /**
         * Stored by name in a 20-character column, so renaming a constant, or adding one longer
         * than 20 characters, breaks the mapping of existing or new rows.
         */
        RECEIVED,
        REPLIED
    }
}
