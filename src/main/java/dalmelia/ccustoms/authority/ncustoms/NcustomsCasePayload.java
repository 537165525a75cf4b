/*
 * Immutable shape of one NCustoms filing: a header of exporter, port, price and cost fields plus a
 * list of cargo lines, built by Jackson from a case's raw JSON. Unknown JSON keys are ignored at
 * both levels, and absent keys leave their components null.
 */
package dalmelia.ccustoms.authority.ncustoms;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;
import java.util.List;

/**
 * NCustoms 임시저장에 사용할 한 건의 신고 발행 단위(헤더 + 다건 cargo).
 * rawPayload JSON 에서 역직렬화한다.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record NcustomsCasePayload(
        String exporterCompanyName,
        String exporterBusinessNumber,
        String arrivalPort,
        String departurePorts,
        String shipType,
        BigDecimal totalAmount,
        String paymentMethod,
        String warehouseCode,
        String cargoLocation,
        String lashing,
        String remark,
        String terms,
        String currency,
        BigDecimal freight,
        BigDecimal insurance,
        BigDecimal otherCost,
        String blNumber,
        List<Cargo> cargos
) {
    /**
     * Boxed Boolean and Integer let a missing flag, year or displacement stay null instead of
     * becoming false or zero.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record Cargo(
            Boolean isParts,
            String itemName,
            String hsCode,
            BigDecimal quantity,
            String unit,
            BigDecimal unitPrice,
            BigDecimal totalPrice,
            BigDecimal weight,
            String originCountry,
            String vin,
            String plateNo,
            String make,
            String model,
            Integer year,
            String color,
            Integer displacement,
            String fuelType
    ) {}

    /**
     * Treats a missing cargo list as zero lines, so callers need no null check.
     */
    public int cargoCount() { return cargos == null ? 0 : cargos.size(); }
}
