/*
 * Holds the item details submitted to register one declared cargo item, with getters and a no-arg
 * constructor generated by Lombok.
 */
package dalmelia.ccustoms.brokercase.dto;

import jakarta.validation.constraints.NotBlank;

import java.math.BigDecimal;

import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * 신고화물(물품) 등록 요청 DTO
 */
@Getter
@NoArgsConstructor
public class CreateCargoRequest {

    /**
     * Only itemName is constrained; every other field may be null.
     */
    @NotBlank(message = "품목명은 필수입니다.")
    private String itemName;

    private String hsCode;

    private BigDecimal quantity;

    private String unit;

    private BigDecimal unitPrice;

    private BigDecimal totalPrice;

    private BigDecimal weight;

    private String originCountry;
}
