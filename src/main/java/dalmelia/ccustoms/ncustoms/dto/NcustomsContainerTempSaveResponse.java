package dalmelia.ccustoms.ncustoms.dto;

import lombok.Builder;
import lombok.Getter;

/** 컨테이너 포함 임시저장 결과: 신고 키, 제출번호, 컨테이너 번호, 등록일시(yyyyMMddHHmmss). */
@Getter
@Builder
public class NcustomsContainerTempSaveResponse {
    private final String expoKey;
    private final String expoJechlNo;
    private final String containerNo;
    private final String addDtTime;
}
