/*
 * Records one attachment's metadata in the database: its case, type, source, name, size and
 * content type, plus filePath pointing to the file on disk. Instances come from the builder. The
 * case link is set only by BrokerCase.addAttachment through the package-private setter, which
 * keeps both sides of the relation in step.
 */
package dalmelia.ccustoms.brokercase.entity;

import dalmelia.ccustoms.common.BaseEntity;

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

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

/** 케이스 첨부파일 — 파일은 디스크(filePath), 메타데이터만 DB. */
@Getter
@Builder
@Entity
@Table(name = "case_attachment")
@NoArgsConstructor(access = AccessLevel.PROTECTED)
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class CaseAttachment extends BaseEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "broker_case_id", nullable = false)
    private BrokerCase brokerCase;

    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 30)
    private AttachmentType type;

    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 20)
    private AttachmentSource source;

    @Column(name = "file_name", nullable = false, length = 255)
    private String fileName;

    @Column(name = "file_path", nullable = false, length = 1000)
    private String filePath;

    /**
     * Primitive long, so a value left unset in the builder is 0 rather than null.
     */
    @Column(name = "file_size", nullable = false)
    private long fileSize;

    @Column(name = "content_type", length = 100)
    private String contentType;

    /**
     * Package-private, so within this package only BrokerCase sets the parent.
     */
    void setBrokerCase(BrokerCase brokerCase) {
        this.brokerCase = brokerCase;
    }
}
