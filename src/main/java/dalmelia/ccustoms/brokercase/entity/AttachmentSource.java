package dalmelia.ccustoms.brokercase.entity;

/** 첨부파일을 올린 쪽. */
public enum AttachmentSource {
    /** 브로커가 직접 업로드. */
    BROKER
}
