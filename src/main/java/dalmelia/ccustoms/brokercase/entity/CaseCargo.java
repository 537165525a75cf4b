/*
 * Stores one vehicle of a case's cargo with its item name, VIN and plate number, all optional. of
 * creates a cargo that belongs to no case; it joins one only when BrokerCase.replaceCargos calls
 * attachTo, which sets the parent and the zero-based display position.
 */
package dalmelia.ccustoms.brokercase.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;

/** 케이스의 차량 화물 1대. */
@Getter
@Entity
@Table(name = "case_cargo")
@NoArgsConstructor(access = AccessLevel.PROTECTED)
public class CaseCargo {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "broker_case_id", nullable = false)
    private BrokerCase brokerCase;

    /**
     * Zero-based index within the case; BrokerCase orders its cargo list by this field.
     */
    @Column(name = "display_order", nullable = false)
    private int displayOrder;

    @Column(name = "item_name", length = 255)
    private String itemName;

    @Column(name = "vin", length = 32)
    private String vin;

    @Column(name = "plate_no", length = 20)
    private String plateNo;

    public static CaseCargo of(String itemName, String vin, String plateNo) {
        CaseCargo c = new CaseCargo();
        c.itemName = itemName;
        c.vin = vin;
        c.plateNo = plateNo;
        return c;
    }

    /**
     * Package-private, so the parent and order are set only through BrokerCase.
     */
    void attachTo(BrokerCase parent, int order) {
        this.brokerCase = parent;
        this.displayOrder = order;
    }
}
