/*
 * Integration test that takes exporter connection requests through the broker's HTTP endpoints as
 * a staff user. It inserts rows with JDBC, then lists, counts, approves, rejects, relinks and
 * disconnects them. It ends with invalid transitions, unknown ids and an unknown status to check
 * the 409, 404 and 400 answers. Cleanup after each test deletes every request and every client
 * whose name starts with the test prefix.
 */
package dalmelia.ccustoms.broker;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import dalmelia.ccustoms.support.IntegrationTest;
import dalmelia.ccustoms.user.UserRole;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.ResultActions;

/** Exporter connection requests, on rows put in by hand (they have no arrival path in the program). */
class ConnectionRequestsTest extends IntegrationTest {

    @Autowired
    JdbcTemplate jdbc;

    private long insertRequest(String company, String status, String requestedAt) {
        jdbc.update("INSERT INTO broker_connection_request (company_id, exporter_company_name, exporter_business_number,"
                + " status, requested_at, created_at) VALUES (1, ?, '123-45-67890', ?, ?, CURRENT_TIMESTAMP)",
                company, status, java.sql.Timestamp.valueOf(requestedAt));
        // MAX(id) picks out the row just inserted. This relies on ids increasing and on no other
        // inserts into the table in between.
        return jdbc.queryForObject("SELECT MAX(id) FROM broker_connection_request", Long.class);
    }

    @AfterEach
    void cleanUp() {
        jdbc.update("DELETE FROM broker_connection_request");
        // Matching on the 연결 prefix covers the seeded existing client and any client named after a
        // requesting company.
        jdbc.update("DELETE FROM client WHERE company_name LIKE '연결%'");
    }

    @Test
    void brokerAnswersConnectionRequests() throws Exception {
        // The request times are a day apart, a before b before c. The newest-first list therefore
        // puts C at index 0 and A at index 2.
        long a = insertRequest("연결상사A", "PENDING", "2026-01-01 09:00:00");
        long b = insertRequest("연결상사B", "PENDING", "2026-01-02 09:00:00");
        long c = insertRequest("연결상사C", "PENDING", "2026-01-03 09:00:00");
        jdbc.update("INSERT INTO client (company_id, company_name, created_at) VALUES (1, '연결기존거래처', CURRENT_TIMESTAMP)");
        long existing = jdbc.queryForObject("SELECT id FROM client WHERE company_name = '연결기존거래처'", Long.class);

        call(get("/api/broker-connection/requests")).andExpect(jsonPath("$[0].exporterCompanyName").value("연결상사C"))
                .andExpect(jsonPath("$[2].exporterCompanyName").value("연결상사A"));
        call(get("/api/broker-connection/requests/pending-count")).andExpect(jsonPath("$.count").value(3));

        // Approving without matchedClientId yields a match named after the exporter company, here
        // 연결상사A, and sets respondedAt.
        call(patch("/api/broker-connection/requests/" + a + "/approve"))
                .andExpect(jsonPath("$.status").value("APPROVED"))
                .andExpect(jsonPath("$.matchedClientName").value("연결상사A"))
                .andExpect(jsonPath("$.respondedAt").isNotEmpty());
        // With matchedClientId, the approval points at the seeded client instead.
        call(patch("/api/broker-connection/requests/" + b + "/approve?matchedClientId=" + existing))
                .andExpect(jsonPath("$.matchedClientId").value(existing));
        call(patch("/api/broker-connection/requests/" + c + "/reject")).andExpect(jsonPath("$.status").value("REJECTED"));
        // The lowercase status value is accepted. After two approvals and one rejection, the
        // filter returns a and b, and the pending count falls from 3 to 0.
        call(get("/api/broker-connection/requests?status=approved")).andExpect(jsonPath("$.length()").value(2));
        call(get("/api/broker-connection/requests/pending-count")).andExpect(jsonPath("$.count").value(0));

        // link moves approved request a to the seeded client.
        call(patch("/api/broker-connection/requests/" + a + "/link?matchedClientId=" + existing))
                .andExpect(jsonPath("$.matchedClientName").value("연결기존거래처"));
        // b is now DISCONNECTED. The later link and disconnect calls on b rely on this to get 409.
        call(patch("/api/broker-connection/requests/" + b + "/disconnect")).andExpect(jsonPath("$.status").value("DISCONNECTED"));

        // wrong state, unknown request, unknown client, unknown status
        call(patch("/api/broker-connection/requests/" + c + "/approve")).andExpect(status().isConflict());
        // Both linking and a second disconnect on the disconnected request conflict, as does
        // approving the rejected request c.
        call(patch("/api/broker-connection/requests/" + b + "/link?matchedClientId=" + existing)).andExpect(status().isConflict());
        call(patch("/api/broker-connection/requests/" + b + "/disconnect")).andExpect(status().isConflict());
        // An unknown request id answers 404 with the lookup's reason text. An unknown client id on
        // link also answers 404.
        call(patch("/api/broker-connection/requests/99999/reject"))
                .andExpect(status().isNotFound()).andExpect(status().reason("연결 요청을 찾을 수 없습니다."));
        call(patch("/api/broker-connection/requests/" + a + "/link?matchedClientId=99999")).andExpect(status().isNotFound());
        // A status outside the known values gives 400, not an empty list.
        call(get("/api/broker-connection/requests?status=WAITING")).andExpect(status().isBadRequest());
    }

    private ResultActions call(org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder request)
            throws Exception {
        // Every call carries a staff bearer token from the shared test base, and a staff token is
        // enough for all of these endpoints.
        return mvc.perform(request.header("Authorization", bearer(UserRole.STAFF)));
    }
}
