/*
 * Exposes nine read-only GET endpoints under /api/ncustoms/masters, and each one passes straight
 * through to one NcustomsMasterService lookup and wraps the returned list of code/name pairs in a
 * 200 response. The bean exists only when ncustoms.datasource.enabled is exactly "true", the same
 * condition the service uses, so the injected service is present whenever this controller is.
 * Query failures come from the service as ResponseStatusException and surface as a 500 with its
 * message. An empty table yields 200 with an empty array.
 */
package dalmelia.ccustoms.ncustoms.master;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * nCUSTOMS 마스터 코드 조회 API.
 * ncustoms.datasource.enabled=true 일 때만 활성화됩니다.
 *
 * <pre>
 * GET /api/ncustoms/masters/countries
 * GET /api/ncustoms/masters/ports
 * GET /api/ncustoms/masters/payment-methods
 * GET /api/ncustoms/masters/incoterms
 * GET /api/ncustoms/masters/transport-types
 * GET /api/ncustoms/masters/units
 * GET /api/ncustoms/masters/bonded-areas
 * GET /api/ncustoms/masters/export-types
 * GET /api/ncustoms/masters/warehouses
 * </pre>
 */
@RestController
@RequestMapping("/api/ncustoms/masters")
@ConditionalOnProperty(prefix = "ncustoms.datasource", name = "enabled", havingValue = "true")
@RequiredArgsConstructor
public class NcustomsMasterController {

    /**
     * Injected through the Lombok-generated constructor; the controller holds no other state, so
     * handlers keep nothing between requests.
     */
    private final NcustomsMasterService service;

    @GetMapping("/countries")
    public ResponseEntity<List<MasterCodeOption>> countries() {
        // Rows arrive in code order, sorted by the service's SQL; nothing is cached, so each
        // request runs a fresh query.
        return ResponseEntity.ok(service.getCountries());
    }

    @GetMapping("/ports")
    public ResponseEntity<List<MasterCodeOption>> ports() {
        return ResponseEntity.ok(service.getPorts());
    }

    @GetMapping("/payment-methods")
    public ResponseEntity<List<MasterCodeOption>> paymentMethods() {
        return ResponseEntity.ok(service.getPaymentMethods());
    }

    @GetMapping("/incoterms")
    public ResponseEntity<List<MasterCodeOption>> incoterms() {
        return ResponseEntity.ok(service.getIncoterms());
    }

    @GetMapping("/transport-types")
    public ResponseEntity<List<MasterCodeOption>> transportTypes() {
        return ResponseEntity.ok(service.getTransportTypes());
    }

    @GetMapping("/units")
    public ResponseEntity<List<MasterCodeOption>> units() {
        return ResponseEntity.ok(service.getUnits());
    }

    @GetMapping("/bonded-areas")
    public ResponseEntity<List<MasterCodeOption>> bondedAreas() {
        return ResponseEntity.ok(service.getBondedAreas());
    }

    @GetMapping("/export-types")
    public ResponseEntity<List<MasterCodeOption>> exportTypes() {
        return ResponseEntity.ok(service.getExportTypes());
    }

    @GetMapping("/warehouses")
    public ResponseEntity<List<MasterCodeOption>> warehouses() {
        return ResponseEntity.ok(service.getWarehouses());
    }
}
