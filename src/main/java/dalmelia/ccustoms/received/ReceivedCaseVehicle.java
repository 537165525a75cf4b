/*
 * Turns one element of a received payload's cargos array into a persisted vehicle row under a
 * ReceivedCase. The static factory from copies each known cargo field through one of three readers
 * (text, decimal, integer), and each reader yields null when the field is missing, JSON null, or
 * unusable, so a partial cargo object still produces a row. The caller in ReceivedCaseService
 * passes the array index as displayOrder and then attaches the row with addVehicle. The table
 * index on the parent id plus display order matches reading a case's vehicles in payload order.
 */
package dalmelia.ccustoms.received;

import com.fasterxml.jackson.databind.JsonNode;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.math.BigDecimal;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * 수신 case 내 개별 차량 row (payload에서 정규화된 sub-entity).
 *
 * <p>1:N — 1개 ReceivedCase 안에 0~N개 차량.
 */
@Getter
@Entity
@Table(
    name = "received_case_vehicle",
    indexes = @Index(name = "idx_rcv_case_order", columnList = "received_case_id, display_order")
)
@NoArgsConstructor(access = AccessLevel.PROTECTED)
public class ReceivedCaseVehicle {

    /**
     * Assigned by the database identity column, so it stays null until the row is inserted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /** 부모 case — LAZY 로딩. */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "received_case_id", nullable = false)
    private ReceivedCase receivedCase;

    /** 차량 표시 순서 (0-based) — payload["cargos"] 배열 index와 동일. */
    @Column(name = "display_order", nullable = false)
    private int displayOrder;

    @Column(name = "item_name", length = 255)
    private String itemName;

    @Column(name = "hs_code", length = 20)
    private String hsCode;

    @Column(name = "quantity", precision = 12, scale = 3)
    private BigDecimal quantity;

    @Column(name = "unit", length = 20)
    private String unit;

    @Column(name = "unit_price", precision = 18, scale = 2)
    private BigDecimal unitPrice;

    @Column(name = "total_price", precision = 18, scale = 2)
    private BigDecimal totalPrice;

    @Column(name = "weight", precision = 12, scale = 3)
    private BigDecimal weight;

    @Column(name = "origin_country", length = 2)
    private String originCountry;

    @Column(name = "vin", length = 32)
    private String vin;

    @Column(name = "plate_no", length = 20)
    private String plateNo;

    @Column(name = "make", length = 60)
    private String make;

    @Column(name = "model", length = 100)
    private String model;

    @Column(name = "year")
    private Integer year;

    @Column(name = "color", length = 30)
    private String color;

    /**
     * payload["cargos"] 배열의 단일 element(JsonNode)에서 차량 row 생성.
     *
     * <p>누락 필드는 모두 null 허용.
     *
     * @param parent      부모 case
     * @param displayOrder 0-based 순서
     * @param cargoNode   payload["cargos"][i] 노드
     */
    public static ReceivedCaseVehicle from(ReceivedCase parent, int displayOrder, JsonNode cargoNode) {
        // Fields are set directly because the entity exposes only getters. Setting receivedCase
        // here links only the child side, so the caller must still call addVehicle on the parent
        // for the row to be included in the case.
        ReceivedCaseVehicle v = new ReceivedCaseVehicle();
        v.receivedCase    = parent;
        v.displayOrder    = displayOrder;
        v.itemName        = textOrNull(cargoNode, "itemName");
        v.hsCode          = textOrNull(cargoNode, "hsCode");
        // Decimal fields accept both JSON numbers and numeric strings, so "quantity": "3.5" and
        // "quantity": 3.5 both store 3.5.
        v.quantity        = decimalOrNull(cargoNode, "quantity");
        v.unit            = textOrNull(cargoNode, "unit");
        v.unitPrice       = decimalOrNull(cargoNode, "unitPrice");
        v.totalPrice      = decimalOrNull(cargoNode, "totalPrice");
        v.weight          = decimalOrNull(cargoNode, "weight");
        v.originCountry   = textOrNull(cargoNode, "originCountry");
        v.vin             = textOrNull(cargoNode, "vin");
        v.plateNo         = textOrNull(cargoNode, "plateNo");
        v.make            = textOrNull(cargoNode, "make");
        v.model           = textOrNull(cargoNode, "model");
        // Unlike the decimal fields, year must be a JSON number: "2020" as a string gives null,
        // and 2020.9 is truncated by intValue to 2020.
        v.year            = intOrNull(cargoNode, "year");
        v.color           = textOrNull(cargoNode, "color");
        return v;
    }

    private static String textOrNull(JsonNode node, String field) {
        JsonNode n = node.get(field);
        // A missing field and an explicit JSON null are treated the same way.
        if (n == null || n.isNull()) return null;
        // asText renders number and boolean nodes as their text, so an hsCode sent as 8703 is
        // stored as "8703". Object and array nodes render as empty text and so become null.
        String v = n.asText();
        // Whitespace-only text is stored as null rather than as a blank string.
        return v.isBlank() ? null : v;
    }

    private static BigDecimal decimalOrNull(JsonNode node, String field) {
        JsonNode n = node.get(field);
        if (n == null || n.isNull()) return null;
        try {
            // Jackson's decimalValue returns BigDecimal.ZERO for non-numeric nodes, so other nodes
            // are read from their text: a quoted "12.5" is stored as 12.5, and text that is not a
            // number as null.
            return n.isNumber() ? n.decimalValue() : new BigDecimal(n.asText().trim());
        } catch (Exception e) {
            return null;
        }
    }

    private static Integer intOrNull(JsonNode node, String field) {
        JsonNode n = node.get(field);
        // Any non-numeric node, including a numeric string, is rejected here without parsing, so
        // no exception path is needed.
        return (n == null || n.isNull() || !n.isNumber()) ? null : n.intValue();
    }
}
