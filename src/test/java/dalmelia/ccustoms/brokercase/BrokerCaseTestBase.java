/*
 * Shared base for broker case tests. Its helpers send sync, upload and forward requests through
 * MockMvc, and syncCase records each case id it creates. After each test, removeCases deletes
 * those cases, their upload folders and the clients they point at, then the admin and staff test
 * users. Only cases created through syncCase are tracked; cases from direct sync calls are not
 * removed here.
 */
package dalmelia.ccustoms.brokercase;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import dalmelia.ccustoms.brokercase.repository.BrokerCaseRepository;
import dalmelia.ccustoms.client.ClientRepository;
import dalmelia.ccustoms.support.IntegrationTest;
import dalmelia.ccustoms.user.UserRole;

import com.jayway.jsonpath.JsonPath;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.util.FileSystemUtils;

/** Syncs and uploads through the HTTP endpoints; removes the cases (and their uploaded files) a test made. */
abstract class BrokerCaseTestBase extends IntegrationTest {

    @Autowired
    BrokerCaseRepository caseRepository;

    @Autowired
    ClientRepository clientRepository;

    /**
     * JUnit creates a new instance per test by default, so this list holds only the current test's
     * cases.
     */
    private final List<Long> madeCases = new ArrayList<>();

    @AfterEach
    void removeCases() {
        Set<Long> clients = new HashSet<>();
        for (Long id : madeCases) {
            caseRepository.findById(id).ifPresent(bc -> {
                // Client ids are collected from each case before it is deleted. The clients are
                // removed only after all cases, so none is deleted while a case still points at
                // it.
                Optional.ofNullable(bc.getClient()).ifPresent(c -> clients.add(c.getId()));
                caseRepository.delete(bc);
            });
            // The folder path assumes company 1 and the test upload root. The folder is removed
            // even when the case row is already gone.
            FileSystemUtils.deleteRecursively(Path.of("target/test-data/uploads/company-1/case-" + id).toFile());
        }
        clientRepository.deleteAllById(clients);
        List.of(UserRole.ADMIN, UserRole.STAFF).forEach(role ->
                userRepository.findByEmail(role.name().toLowerCase() + "@test.local").ifPresent(userRepository::delete));
    }

    ResultActions sync(String json, UserRole role) throws Exception {
        return mvc.perform(post("/api/admin/dalmelia-sync/cases").header(HttpHeaders.AUTHORIZATION, bearer(role))
                .contentType(MediaType.APPLICATION_JSON).content(json));
    }

    long syncCase(String json) throws Exception {
        // If the sync fails, the body has no caseId and the JsonPath read throws before the id is
        // tracked.
        String body = sync(json, UserRole.ADMIN).andReturn().getResponse().getContentAsString();
        // JsonPath can return Integer or Long depending on the value's size, so the result is read
        // as Number and then widened.
        long id = ((Number) JsonPath.read(body, "$.caseId")).longValue();
        madeCases.add(id);
        return id;
    }

    ResultActions upload(long caseId, String type, MockMultipartFile file) throws Exception {
        return mvc.perform(multipart("/api/broker-cases/{id}/attachments", caseId).file(file).param("type", type)
                .header(HttpHeaders.AUTHORIZATION, bearer(UserRole.ADMIN)));
    }

    long uploadId(long caseId, String type, MockMultipartFile file) throws Exception {
        String body = upload(caseId, type, file).andReturn().getResponse().getContentAsString();
        // Reads the new attachment's id from the upload response. An upload rejected with a 4xx
        // has no id and makes the read throw.
        return ((Number) JsonPath.read(body, "$.id")).longValue();
    }

    ResultActions forward(long caseId, long attachmentId) throws Exception {
        return mvc.perform(post("/api/broker-cases/{c}/attachments/{a}/forward", caseId, attachmentId)
                .header(HttpHeaders.AUTHORIZATION, bearer(UserRole.ADMIN)));
    }
}
