/*
 * Flattens one BrokerCase into a read-only search-result row. The first cargo in the case's list
 * supplies the representative VIN and plate number, and the vehicle count is the list size. The
 * client's company name and a date-only creation string are also pulled out. A missing client or
 * creation time yields null fields.
 */
package dalmelia.ccustoms.brokercase.dto;

import dalmelia.ccustoms.brokercase.entity.BrokerCase;
import dalmelia.ccustoms.brokercase.entity.CaseCargo;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import lombok.Builder;
import lombok.Getter;

/**
 * 케이스 검색 1건 응답
 */
@Getter
@Builder
public class CaseSearchResponse {

    private static final DateTimeFormatter DATE_FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    private final Long caseId;
    private final String caseNumber;    // 수입화물관리번호
    private final String clientName;
    private final String createdAt;     // 등록일 (yyyy-MM-dd)
    private final String vin;           // 대표 차대번호
    private final String plateNo;       // 대표 번호판번호
    private final int vehicleCount;

    public static CaseSearchResponse from(BrokerCase brokerCase) {
        // With no cargos, vin and plateNo end up null and vehicleCount is 0; otherwise cargo index
        // 0 is taken as representative.
        CaseCargo firstCargo = brokerCase.getCargos().isEmpty()
                ? null : brokerCase.getCargos().get(0);

        String clientName = brokerCase.getClient() != null
                ? brokerCase.getClient().getCompanyName() : null;

        // The instant is converted in the server's default zone, so the same record may show
        // different dates on differently configured hosts.
        String createdAt = brokerCase.getCreatedAt() != null
                ? brokerCase.getCreatedAt().atZone(ZoneId.systemDefault())
                        .toLocalDate().format(DATE_FMT) : null;

        return CaseSearchResponse.builder()
                .caseId(brokerCase.getId())
                .caseNumber(brokerCase.getCaseNumber())
                .clientName(clientName)
                .createdAt(createdAt)
                .vin(firstCargo != null ? firstCargo.getVin() : null)
                .plateNo(firstCargo != null ? firstCargo.getPlateNo() : null)
                .vehicleCount(brokerCase.getCargos().size())
                .build();
    }
}
