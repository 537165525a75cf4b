package dalmelia.ccustoms.ncustoms.dto;

import lombok.Builder;
import lombok.Getter;

/**
 * nCUSTOMS 화주(거래처) 응답 DTO.
 */
@Getter
@Builder
public class NcustomsShipperResponse {

    /**
     * Immutable and built only through the Lombok builder; any field not set on the builder stays
     * null.
     */
    private final String dealCode;      // 거래처 코드
    private final String dealSaupgbn;   // 사업자구분
    private final String dealSaup;      // 사업자등록번호
    private final String dealSangho;    // 상호
    private final String dealName;      // 대표자명
    private final String dealPost;      // 우편번호
    private final String dealJuso;      // 주소1
    private final String dealJuso2;     // 주소2
    private final String dealTel;       // 전화번호
    private final String dealFax;       // 팩스번호
    private final String dealTong;      // 통관고유번호
    private final String roadNmCd;      // 도로명코드
    private final String buldMngNo;     // 건축물대장 관리번호
    /**
     * Timestamps stay plain strings; no date format is parsed or enforced.
     */
    private final String addDtTime;     // 등록일시
    private final String editDtTime;    // 수정일시
}
