package dalmelia.ccustoms.integration.dalmelia.dto;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;

import java.util.List;

/** dalmelia 에서 보내는 케이스 동기화 요청. 같은 케이스 번호가 있으면 갱신한다. */
public record DalmeliaSyncCaseRequest(
        @NotBlank(message = "케이스 번호는 필수입니다.") String caseNumber,
        /** 거래처 상호 — 비어 있으면 거래처 없음. */
        String clientCompanyName,
        @Valid List<Cargo> cargos
) {
    public record Cargo(String itemName, String vin, String plateNo) {}
}
