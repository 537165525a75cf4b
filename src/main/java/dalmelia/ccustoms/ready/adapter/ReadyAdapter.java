/*
 * Plugs the READY export service into the CustomsProgramAdapter contract by passing every data
 * call to ReadyExportService unchanged. The adapter adds no checks or conversions, so null
 * handling, exceptions and results all come from the delegate. The bean exists only when
 * ready.datasource.enabled is exactly "true", which is the same condition that registers the READY
 * data source and JdbcTemplate beans.
 */
package dalmelia.ccustoms.ready.adapter;

import dalmelia.ccustoms.customsprogram.adapter.CustomsProgramAdapter;
import dalmelia.ccustoms.ncustoms.dto.CreateNcustomsContainerTempSaveRequest;
import dalmelia.ccustoms.ncustoms.dto.NcustomsContainerTempSaveResponse;
import dalmelia.ccustoms.ncustoms.dto.NcustomsProfileOptionsResponse;
import dalmelia.ccustoms.ncustoms.dto.NcustomsShipperResponse;
import dalmelia.ccustoms.ready.service.ReadyExportService;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * {@code ReadyExportService} 를 program_key="READY" 로 등록하는 어댑터.
 *
 * <p>본 어댑터는 {@link ReadyExportService} 의 public 메서드를 위임만 담당.
 *
 * <p>조건부 활성화: {@code ready.datasource.enabled=true} 인 환경에서만 등록.
 */
@Component
@ConditionalOnProperty(prefix = "ready.datasource", name = "enabled", havingValue = "true")
@RequiredArgsConstructor
public class ReadyAdapter implements CustomsProgramAdapter {

    private final ReadyExportService delegate;

    @Override
    public String programKey() { return "READY"; }

    @Override
    public NcustomsProfileOptionsResponse getProfileOptions() {
        return delegate.getProfileOptions();
    }

    @Override
    public List<NcustomsShipperResponse> getShippers(String codePrefix, String keyword, Integer limit) {
        // All arguments, including a null limit, reach the delegate untouched, so any default or
        // cap on the result size is decided there.
        return delegate.getShippers(codePrefix, keyword, limit);
    }

    @Override
    public NcustomsContainerTempSaveResponse createTempSaveWithContainer(
            CreateNcustomsContainerTempSaveRequest req, Long actorUserId, String actorLoginId) {
        // The acting user's id and login id pass through unchanged, and the adapter does not
        // validate them.
        return delegate.createTempSaveWithContainer(req, actorUserId, actorLoginId);
    }

    @Override
    public List<String> getPostCodes() {
        // Returns the delegate's list as-is, with no copying or filtering.
        return delegate.getPostCodes();
    }
}
