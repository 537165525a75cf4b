package dalmelia.ccustoms.brokercase;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import dalmelia.ccustoms.brokercase.entity.CaseCargo;
import dalmelia.ccustoms.brokercase.entity.CaseStatus;
import dalmelia.ccustoms.brokercase.repository.CaseAttachmentRepository;
import dalmelia.ccustoms.brokercase.repository.CaseCargoRepository;
import dalmelia.ccustoms.common.TenantEntity;
import dalmelia.ccustoms.user.UserRole;

import java.nio.file.Files;
import java.nio.file.Path;

import org.hamcrest.Matchers;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.ResultActions;

class BrokerCaseFlowTest extends BrokerCaseTestBase {

    @Autowired
    CaseCargoRepository cargoRepository;

    @Autowired
    CaseAttachmentRepository attachmentRepository;

    @Test
    void syncMakesTheCaseThenUpdatesItByCaseNumber() throws Exception {
        sync("{\"caseNumber\":\"T-SYNC-1\",\"clientCompanyName\":\"동기화상사\",\"cargos\":["
                + "{\"itemName\":\"SONATA\",\"vin\":\"VIN-OLD-1\",\"plateNo\":\"11가1111\"},"
                + "{\"itemName\":\"K5\",\"vin\":\"VIN-OLD-2\",\"plateNo\":\"22나2222\"}]}", UserRole.ADMIN)
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.created").value(true)).andExpect(jsonPath("$.cargoCount").value(2));
        long id = syncCase("{\"caseNumber\":\" T-SYNC-1 \",\"clientCompanyName\":\"동기화상사\","
                + "\"cargos\":[{\"itemName\":\"K8\",\"vin\":\"VIN-NEW\",\"plateNo\":\" \"}]}");

        assertThat(caseRepository.findByCompanyIdAndCaseNumber(TenantEntity.ONPREM_COMPANY_ID, "T-SYNC-1")).get()
                .satisfies(bc -> assertThat(bc.getId()).isEqualTo(id));
        assertThat(cargoRepository.findAllByBrokerCaseId(id)).extracting(CaseCargo::getVin, CaseCargo::getPlateNo)
                .containsExactly(tuple("VIN-NEW", null));
        assertThat(clientRepository.findAll()).filteredOn(c -> c.getCompanyName().equals("동기화상사")).hasSize(1);

        sync("{\"caseNumber\":\"T-SYNC-1\",\"clientCompanyName\":\"동기화상사\",\"cargos\":[]}", UserRole.ADMIN)
                .andExpect(jsonPath("$.caseId").value(id)).andExpect(jsonPath("$.created").value(false))
                .andExpect(jsonPath("$.cargoCount").value(0));
        sync("{\"caseNumber\":\"  \"}", UserRole.ADMIN).andExpect(status().isBadRequest());
        sync("{\"caseNumber\":\"T-SYNC-STAFF\"}", UserRole.STAFF).andExpect(status().isForbidden());
        assertThat(caseRepository.findByCompanyIdAndCaseNumber(TenantEntity.ONPREM_COMPANY_ID, "T-SYNC-STAFF")).isEmpty();
    }

    @Test
    void searchMatchesCaseNumberClientVinAndPlate() throws Exception {
        long withClient = syncCase("{\"caseNumber\":\"T-SRCH-1\",\"clientCompanyName\":\"검색무역\",\"cargos\":["
                + "{\"itemName\":\"A\",\"vin\":\"KMHSRCH0001\",\"plateNo\":\"33다3333\"},"
                + "{\"itemName\":\"B\",\"vin\":\"KMHSRCH0002\",\"plateNo\":\"44라4444\"}]}");
        long noClient = syncCase("{\"caseNumber\":\"T-SRCH-2\",\"cargos\":[{\"vin\":\"KNASRCH0009\"}]}");

        search("kmhsrch0002").andExpect(jsonPath("$[*].caseId", Matchers.contains((int) withClient)))
                .andExpect(jsonPath("$[0].vin").value("KMHSRCH0001")).andExpect(jsonPath("$[0].vehicleCount").value(2));
        search("44라4444").andExpect(jsonPath("$[*].caseId", Matchers.contains((int) withClient)));
        search("검색무역").andExpect(jsonPath("$[*].caseId", Matchers.contains((int) withClient)));
        search(" t-srch-2 ").andExpect(jsonPath("$[*].caseId", Matchers.contains((int) noClient)))
                .andExpect(jsonPath("$[0].clientName").value(Matchers.nullValue()));
    }

    @Test
    void uploadStoresTheFileAndACustomsDeclarationCompletesTheCase() throws Exception {
        long id = syncCase("{\"caseNumber\":\"T-UP-1\"}");
        byte[] pdf = "%PDF-1.4\n\u0000\u00ff%%EOF".getBytes("ISO-8859-1");

        upload(id, "OTHER", new MockMultipartFile("file", "photo.jpg", "image/jpeg", new byte[]{1, 2, 3}))
                .andExpect(status().isOk()).andExpect(jsonPath("$.type").value("OTHER"));
        assertThat(caseRepository.findById(id).get().getStatus()).isEqualTo(CaseStatus.REGISTERED);

        long attachmentId = uploadId(id, "CUSTOMS_DECLARATION",
                new MockMultipartFile("file", "dir/decl.pdf", "application/pdf", pdf));
        assertThat(caseRepository.findById(id).get().getStatus()).isEqualTo(CaseStatus.COMPLETED);
        String path = attachmentRepository.findById(attachmentId).get().getFilePath();
        assertThat(Path.of(path).getFileName().toString()).endsWith("-dir_decl.pdf");
        assertThat(Files.readAllBytes(Path.of(path))).isEqualTo(pdf);

        upload(id, "OTHER", new MockMultipartFile("file", "empty.txt", "text/plain", new byte[0]))
                .andExpect(status().isBadRequest()).andExpect(status().reason("업로드할 파일이 비어 있습니다."));
        upload(Long.MAX_VALUE, "OTHER", new MockMultipartFile("file", "a.txt", "text/plain", pdf))
                .andExpect(status().isNotFound()).andExpect(status().reason("케이스를 찾을 수 없습니다."));
        // The test context has no dalmelia.api.base-url.
        forward(id, attachmentId).andExpect(status().isInternalServerError())
                .andExpect(status().reason("dalmelia.api.base-url 설정이 없습니다."));
    }

    private ResultActions search(String keyword) throws Exception {
        return mvc.perform(get("/api/broker-cases").param("keyword", keyword)
                .header(HttpHeaders.AUTHORIZATION, bearer(UserRole.STAFF))).andExpect(status().isOk());
    }
}
