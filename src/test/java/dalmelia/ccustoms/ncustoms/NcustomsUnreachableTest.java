/*
 * Points the NCUSTOMS data source at a port with nothing listening. A master lookup must then
 * answer 500 with a Korean reason, and setup status must report NCUSTOMS as not configured.
 */
package dalmelia.ccustoms.ncustoms;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import dalmelia.ccustoms.support.IntegrationTest;
import dalmelia.ccustoms.user.UserRole;

import org.junit.jupiter.api.Test;
import org.springframework.test.context.TestPropertySource;

/** NCUSTOMS's database switched on but nothing listening on its port. */
@TestPropertySource(properties = {
        "ncustoms.datasource.enabled=true",
        "ncustoms.datasource.url=jdbc:mysql://127.0.0.1:18199/ncustoms?characterEncoding=EUC-KR",
        "ncustoms.datasource.username=ncustoms",
        "ncustoms.datasource.password=ncustoms",
        "app.customs-authority=NCUSTOMS"})
class NcustomsUnreachableTest extends IntegrationTest {

    @Test
    void mastersAnswer500AndTheAuthorityIsNotConfigured() throws Exception {
        mvc.perform(get("/api/ncustoms/masters/countries").header("Authorization", bearer(UserRole.STAFF)))
                .andExpect(status().isInternalServerError())
                .andExpect(status().reason("국가 마스터 조회 실패"));
        // Sent without an Authorization header, so the setup status is expected to be readable
        // unauthenticated.
        mvc.perform(get("/api/setup/status"))
                .andExpect(jsonPath("$.authorities[?(@.name=='NCUSTOMS')].configured").value(false));
    }
}
