/*
 * Contract for one customs program integration: profile options, shipper search, post codes, and
 * creating a temp save with a container on behalf of an acting user.
 */
package dalmelia.ccustoms.customsprogram.adapter;

import dalmelia.ccustoms.ncustoms.dto.CreateNcustomsContainerTempSaveRequest;
import dalmelia.ccustoms.ncustoms.dto.NcustomsContainerTempSaveResponse;
import dalmelia.ccustoms.ncustoms.dto.NcustomsProfileOptionsResponse;
import dalmelia.ccustoms.ncustoms.dto.NcustomsShipperResponse;

import java.util.List;

public interface CustomsProgramAdapter {

    /**
     * The registry keys adapters by this value, so each adapter needs a distinct key.
     */
    String programKey();

    NcustomsProfileOptionsResponse getProfileOptions();

    List<NcustomsShipperResponse> getShippers(String codePrefix, String keyword, Integer limit);

    NcustomsContainerTempSaveResponse createTempSaveWithContainer(
            CreateNcustomsContainerTempSaveRequest req, Long actorUserId, String actorLoginId);

    List<String> getPostCodes();
}
