package dalmelia.ccustoms.ncustoms.dto;

import java.math.BigDecimal;

import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * 컨테이너 포함 수출신고 임시저장 요청 DTO (NCUSTOMS / READY 공용).
 * 빈 값은 각 서비스가 기본값으로 채운다.
 */
@Getter
@NoArgsConstructor
public class CreateNcustomsContainerTempSaveRequest {

    // ── 신고 구분 / 세관 ─────────────────────────────────────────────
    private String singoGbn;        // 신고구분 (기본 H)
    private String singoDate;       // 신고일자 yyyyMMdd
    private String segwan;          // 세관
    private String gwa;             // 과

    // ── 수출자 / 위탁자 / 제조자 / 구매자 ─────────────────────────────
    private String suchuljaGbn;     // 수출자구분 (기본 C)
    private String suchuljaCode;
    private String suchuljaSangho;
    private String trustCode;       // 위탁자(화주)
    private String trustSangho;
    private String trustTong;       // 통관고유번호
    private String trustSaup;       // 사업자등록번호
    private String whajuCode;       // 제조자
    private String whajuSangho;
    private String whajuTong;
    private String whajuSaup;
    private String gumaejaCode;     // 구매자
    private String gumaejaSangho;

    // ── 거래 조건 ──────────────────────────────────────────────────
    private String tradeType;       // 거래구분
    private String eventType;       // 수출종류
    private String paymentMethod;   // 결제방법
    private String mokjukCode;      // 목적국
    private String hangguCode;      // 적재항
    private String unsongType;      // 운송수단
    private String indojo;          // 인도조건
    private String currency;
    private BigDecimal usdExch;     // USD 환율
    private BigDecimal gyeljeInput; // 결제금액
    private BigDecimal freight;
    private BigDecimal insurance;

    // ── 중량 / 포장 ────────────────────────────────────────────────
    private BigDecimal totalWeight;
    private String weightUnit;
    private BigDecimal packageCount;
    private String packageUnit;

    // ── 물품 ───────────────────────────────────────────────────────
    private String hsCode;
    private String itemName;
    private String itemNameLine1;
    private String itemNameLine3;
    private BigDecimal qty;
    private String originCountry;

    // ── 장치장 / 컨테이너 ──────────────────────────────────────────
    private String banipNo;         // 반입(장치장) 부호
    private String postCode;
    private String locationAddr;
    private String ivNo;            // 송품장 번호
    private String containerNo;

    /**
     * 수출자 코드. 수출자 구분이 C 이고 수출자 코드가 비어 있으면 위탁자 코드를 쓴다.
     * 구분이 null·공백이면 C 로 본다 (기본값과 같음).
     */
    public String effectiveSuchuljaCode() {
        boolean kindC = suchuljaGbn == null || suchuljaGbn.isBlank() || "C".equals(suchuljaGbn);
        return kindC && (suchuljaCode == null || suchuljaCode.isBlank()) ? trustCode : suchuljaCode;
    }
}
