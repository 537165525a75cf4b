/*
 * Exposes the NCUSTOMS export service through the CustomsProgramAdapter contract, so callers reach
 * it through that interface instead of the concrete service. Spring registers this bean only when
 * the property ncustoms.datasource.enabled is exactly "true". Each call forwards its arguments
 * unchanged to NcustomsExportService and returns its result as is.
 */
package dalmelia.ccustoms.ncustoms.adapter;

import dalmelia.ccustoms.customsprogram.adapter.CustomsProgramAdapter;
import dalmelia.ccustoms.ncustoms.dto.CreateNcustomsContainerTempSaveRequest;
import dalmelia.ccustoms.ncustoms.dto.NcustomsContainerTempSaveResponse;
import dalmelia.ccustoms.ncustoms.dto.NcustomsProfileOptionsResponse;
import dalmelia.ccustoms.ncustoms.dto.NcustomsShipperResponse;
import dalmelia.ccustoms.ncustoms.service.NcustomsExportService;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnProperty(prefix = "ncustoms.datasource", name = "enabled", havingValue = "true")
@RequiredArgsConstructor
public class NcustomsAdapter implements CustomsProgramAdapter {

    /**
     * This is the only collaborator, and every method below passes straight through to it with no
     * extra checks or mapping.
     */
    private final NcustomsExportService delegate;

    @Override
    public String programKey() {
        return "NCUSTOMS";
    }

    @Override
    public NcustomsProfileOptionsResponse getProfileOptions() {
        return delegate.getProfileOptions();
    }

    @Override
    public List<NcustomsShipperResponse> getShippers(String codePrefix, String keyword, Integer limit) {
        return delegate.getShippers(codePrefix, keyword, limit);
    }

    @Override
    public NcustomsContainerTempSaveResponse createTempSaveWithContainer(CreateNcustomsContainerTempSaveRequest req, Long actorUserId, String actorLoginId) {
        return delegate.createTempSaveWithContainer(req, actorUserId, actorLoginId);
    }

    @Override
    public List<String> getPostCodes() {
        return delegate.getPostCodes();
    }
}
