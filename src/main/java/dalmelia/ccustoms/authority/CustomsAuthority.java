package dalmelia.ccustoms.authority;

import dalmelia.ccustoms.received.ReceivedCase;

/**
 * 세관 당국 시스템 추상화.
 * C-Customs 가 어떤 당국 (NCUSTOMS/OPS/REDY) 으로 신고를 내보낼 건지 결정하기 위한 계약.
 * OPS/REDY 는 placeholder.
 */
public interface CustomsAuthority {

    /** 식별자 - app.customs-authority 의 값과 매칭 (NCUSTOMS / OPS / REDY) */
    String name();

    /** 표시명 */
    String displayName();

    /** 연결 설정 여부 (DB 접속정보 등). placeholder 는 항상 true. */
    boolean isConfigured();

    /** 임시저장 연동 */
    void submitTempSave(ReceivedCase rc);

    /** 본신고(신고·필증) 연동 */
    String submitFinal(ReceivedCase rc, String certNumber);
}
