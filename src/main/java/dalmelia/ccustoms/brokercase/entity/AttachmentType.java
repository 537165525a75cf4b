package dalmelia.ccustoms.brokercase.entity;

public enum AttachmentType {
    /** 수출신고필증 — 업로드되면 케이스가 완료된다. */
    CUSTOMS_DECLARATION,
    OTHER
}
