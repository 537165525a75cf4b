package dalmelia.ccustoms.notification.entity;

public enum BrokerNotificationType {
    /** 연결 요청 수신. */
    CONNECTION_REQUEST,
    /** 통관 건 push 도착. */
    CASE_PUSH,
    /** 전송 임시저장(NCUSTOMS_TEMP_SAVE) 결과 수신. */
    NCUSTOMS_TEMP_SAVE
}
