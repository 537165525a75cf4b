package dalmelia.ccustoms.brokercase.entity;

public enum CaseStatus {
    /** 등록(동기화)됨 — 신고 진행 중. */
    REGISTERED,
    /** 신고필증 업로드로 완료. */
    COMPLETED
}
