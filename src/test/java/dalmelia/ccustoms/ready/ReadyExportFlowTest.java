/*
 * Runs the shared export endpoints with the READY data source switched on, using in-memory H2 in
 * MSSQLServer mode. seed empties and refills the shipper master, the exchange rates and the
 * declaration history before each test. Declaration numbers and code names are therefore derived
 * from known rows: the highest existing number this year is 000041X. The tests cover profile
 * options, shipper filtering, temp saves that write linked A1, B1 and C1 rows, the KRW total,
 * concurrent numbering and rollback. a1 reads back one column of the A1 row a save created.
 */
package dalmelia.ccustoms.ready;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.startsWith;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import dalmelia.ccustoms.support.IntegrationTest;
import dalmelia.ccustoms.user.UserRole;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.web.servlet.ResultActions;

/** READY jobs against its stand-in: in-memory H2 in MSSQLServer mode made from stubs/ready/schema.sql. */
@TestPropertySource(properties = {
        "ready.datasource.enabled=true",
        "ready.datasource.url=jdbc:h2:mem:ready-flow;MODE=MSSQLServer;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'stubs/ready/schema.sql'",
        "ready.datasource.driver-class-name=org.h2.Driver",
        "ready.datasource.username=sa"})
class ReadyExportFlowTest extends IntegrationTest {

    // The two-digit current year that sits inside every declaration number, so the expected
    // numbers track the clock.
    private static final String YY = LocalDate.now().format(DateTimeFormatter.ofPattern("yy"));
    private static final String SAVE = "/api/ncustoms/exports/temp-with-container";

    @Autowired
    @Qualifier("readyJdbcTemplate")
    JdbcTemplate ready;

    @Autowired
    ObjectMapper json;

    /** Fresh rows for every test; the code-name cache (one hour) only ever sees these same history rows. */
    @BeforeEach
    void seed() {
        // C1 and B1 rows refer to A1 through SNA1, so the tables are emptied children first.
        // CDEXCH is emptied so the 1400 fallback applies.
        for (String t : new String[] {"CUSDEC830C1", "CUSDEC830B1", "CUSDEC830A1", "CDCUSTOMA1", "CDEXCH"}) {
            ready.update("DELETE FROM " + t);
        }
        // Four shippers; B2001 and C3001 have an empty registration number.
        ready.update("INSERT INTO CDCUSTOMA1 (Co, SdNo, Co_Name, Boss_Name, Addr1, TgNo) VALUES "
                + "('A1001','1234567890','한빛무역','홍길동','서울 중구','한빛무역1234561'),"
                + "('A1002','2234567890','대한상사','이대한','부산 중구','대한상사1234562'),"
                + "('B2001','3234567890','한빛물산','김물산','인천 남동구',''),"
                + "('C3001','4234567890','세계전자','한빛나','수원','')");
        // Every history row shares the mark 13996, country US, port ICN and transport 40; writer,
        // number, year and transport name vary.
        String history = "INSERT INTO CUSDEC830A1 (REG_ID, Rpt_No, Rpt_Mark, Rpt_Year, Ta_St_iso, Ta_St_isoNm, "
                + "Fod_Code, Fod_CodeNm, Tra_Met, Tra_MetNm) VALUES (?, ?, '13996', ?, 'US', '미국', 'ICN', '인천항', '40', ?)";
        // PARK writes twice and LEE once, so PARK ranks first. Transport 40 is named 항공운송 twice
        // and 항공 once, so 항공운송 wins.
        ready.update(history, "PARK", "13996" + YY + "000041X", YY, "항공운송");
        ready.update(history, "PARK", "13996" + YY + "000007X", YY, "항공운송");
        ready.update(history, "LEE", "13996" + YY + "000040X", YY, "항공");
        // A blank writer with year 00 must not appear among the writers or affect this year's
        // numbering.
        ready.update(history, "  ", "1399600000900X", "00", "");
    }

    @Test
    void profileOptionsListRdyAndBusiestWritersAndPostCodesAreEmpty() throws Exception {
        // The user code for READY is the fixed value RDY.
        mvc.perform(get("/api/ncustoms/profile-options").header("Authorization", bearer(UserRole.STAFF)))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.userCodes[0].userCode").value("RDY"))
                .andExpect(jsonPath("$.writers[*].writerId").value(contains("PARK", "LEE")));
        // READY has no post codes, so the list is empty rather than an error.
        mvc.perform(get("/api/ncustoms/post-codes").header("Authorization", bearer(UserRole.STAFF)))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$").isEmpty());
    }

    @Test
    void shippersFilterByPrefixKeywordAndLimit() throws Exception {
        // Expected in exactly this order: contains matches the sequence.
        shippers("codePrefix=A").andExpect(jsonPath("$[*].dealCode").value(contains("A1002", "A1001")));
        // the keyword matches the company or the representative's name
        shippers("keyword=한빛").andExpect(jsonPath("$[*].dealCode").value(contains("C3001", "A1001", "B2001")));
        shippers("codePrefix=A1&keyword=한빛").andExpect(jsonPath("$[*].dealSangho").value(contains("한빛무역")));
        // A limit of 0 is raised to 1, and A1002 is that single row.
        shippers("limit=0").andExpect(jsonPath("$[*].dealCode").value(contains("A1002")));
        // Two rows come back even though no code starts with 00. The first is A1002, whose SdNo
        // appears as dealSaup.
        shippers("codePrefix=00&limit=2").andExpect(jsonPath("$.length()").value(2))
                .andExpect(jsonPath("$[0].dealSaup").value("2234567890"));
    }

    @Test
    void tempSaveWritesA1B1C1WithConsecutiveNumbersAndTrustCodeFallback() throws Exception {
        JsonNode first = save("{\"trustCode\":\"A1001\",\"whajuCode\":\"C3001\",\"mokjukCode\":\"US\",\"unsongType\":\"40\","
                + "\"usdExch\":1350.2,\"gyeljeInput\":10.25,\"hsCode\":\"8471300000\",\"itemName\":\"노트북\",\"qty\":5,"
                + "\"containerNo\":\"ABCU1234567\"}");
        // One past the seeded maximum 000041X; 000040X and 000007X do not count.
        assertThat(first.get("expoJechlNo").asText()).isEqualTo("13996" + YY + "000042X");
        assertThat(first.get("containerNo").asText()).isEqualTo("ABCU1234567");
        long sn = first.get("expoKey").asLong();

        // The returned expoKey is the A1 row's SN.
        Map<String, Object> a1 = ready.queryForMap("SELECT * FROM CUSDEC830A1 WHERE SN=?", sn);
        assertThat(a1).containsEntry("REG_ID", "ADMIN").containsEntry("Rpt_Seq", "00")
                .containsEntry("USER_MEMO", "자동임시저장")
                // no exporter code: the trust code and its master row stand in
                .containsEntry("Exp_Code", "A1001").containsEntry("Exp_Firm", "한빛무역")
                .containsEntry("Exp_Tgno", "한빛무역1234561").containsEntry("Mak_Firm", "세계전자")
                // names learned from earlier rows, the most used one per code; unknown codes stay blank
                .containsEntry("Ta_St_isoNm", "미국").containsEntry("Fod_CodeNm", "인천항")
                .containsEntry("Tra_MetNm", "항공운송").containsEntry("Exc_DiviNm", "");
        // 10.25 × 1350.2 = 13839.55, rounded to whole won gives 13840.
        assertThat((BigDecimal) a1.get("Tot_Rpt_Krw")).isEqualByComparingTo("13840");
        // The B1 row links to A1 by SNA1, and the C1 row links to both.
        long b1 = ready.queryForObject("SELECT SN FROM CUSDEC830B1 WHERE SNA1=? AND Hs='8471300000'", Long.class, sn);
        assertThat(ready.queryForObject("SELECT COUNT(*) FROM CUSDEC830C1 WHERE SNA1=? AND SNB1=? AND Gnm1='노트북'",
                Integer.class, sn, b1)).isEqualTo(1);

        // An explicit exporter code replaces the trust code as Exp_Code.
        JsonNode second = save("{\"trustCode\":\"A1002\",\"suchuljaCode\":\"B2001\",\"gyeljeInput\":1}");
        assertThat(second.get("expoJechlNo").asText()).isEqualTo("13996" + YY + "000043X");
        assertThat(a1(second, "Exp_Code")).isEqualTo("B2001");
        // the commissioner's own registration number, not the exporter's
        assertThat(a1(second, "Comm_TgNo")).isEqualTo("대한상사1234562");
        // exporter kind other than C keeps the empty exporter code
        JsonNode third = save("{\"trustCode\":\"A1002\",\"suchuljaGbn\":\"A\",\"gyeljeInput\":1}");
        assertThat(third.get("expoJechlNo").asText()).isEqualTo("13996" + YY + "000044X");
        assertThat(a1(third, "Exp_Code")).isEqualTo("");
    }

    @Test
    void krwTotalTakesNewestCdexchRateThen1400() throws Exception {
        // No request rate and an empty CDEXCH, so the rate is 1400: 100 × 1400 = 140000.
        JsonNode fallback = save("{\"trustCode\":\"A1001\",\"gyeljeInput\":100,\"freight\":10}");
        assertThat(a1(fallback, "Tot_Rpt_Krw")).isEqualTo("140000");
        // the rate the total used is the one stored, and freight in KRW uses it too
        assertThat(new BigDecimal(a1(fallback, "Exc_Rate_Usd + Exc_Rate_Cur"))).isEqualByComparingTo("2800");
        // A sum of 2800 means both stored rates are 1400, and freight 10 × 1400 gives 14000.
        assertThat(a1(fallback, "Fre_Krw")).isEqualTo("14000");
        // The newest Apl_Day, 20251215 at 1401.25, wins even though it was inserted second: 100 ×
        // 1401.25 = 140125.
        ready.update("INSERT INTO CDEXCH (Apl_Day, Usd) VALUES ('20250101', 1300), ('20251215', 1401.25), ('20251201', 1390)");
        assertThat(a1(save("{\"trustCode\":\"A1001\",\"gyeljeInput\":100}"), "Tot_Rpt_Krw")).isEqualTo("140125");
        // a zero request rate counts as missing
        JsonNode zeroRate = save("{\"trustCode\":\"A1001\",\"gyeljeInput\":100,\"usdExch\":0}");
        // usdExch 0 is ignored and the table rate is used instead.
        assertThat(a1(zeroRate, "Tot_Rpt_Krw")).isEqualTo("140125");
        assertThat(new BigDecimal(a1(zeroRate, "Exc_Rate_Usd"))).isEqualByComparingTo("1401.25");
    }

    @Test
    void tempSavesAtTheSameTimeGetDifferentNumbers() throws Exception {
        ExecutorService pool = Executors.newFixedThreadPool(6);
        try {
            List<Future<JsonNode>> saves = new ArrayList<>();
            // Six saves submitted at once on six threads.
            for (int n = 0; n < 6; n++) saves.add(pool.submit(() -> save("{\"trustCode\":\"A1001\"}")));
            Set<String> numbers = new HashSet<>();
            for (Future<JsonNode> f : saves) numbers.add(f.get().get("expoJechlNo").asText());
            // Six distinct numbers, and 000047X, the sixth after 000041X, is among them.
            assertThat(numbers).hasSize(6).contains("13996" + YY + "000047X");
        } finally {
            pool.shutdown();
        }
    }

    @Test
    void failedInsertAnswers500AndKeepsNothing() throws Exception {
        // Counted first, because rows from earlier saves in the class may remain.
        int before = ready.queryForObject("SELECT COUNT(*) FROM CUSDEC830A1", Integer.class);
        // an 11-character HS code does not fit CUSDEC830B1.Hs, after the A1 row went in
        mvc.perform(post(SAVE).header("Authorization", bearer(UserRole.STAFF)).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"trustCode\":\"A1001\",\"hsCode\":\"84713000001\"}"))
                .andExpect(status().isInternalServerError())
                .andExpect(status().reason(startsWith("레디 임시저장 실패: Value too long")));
        // The A1 row inserted before the B1 failure is rolled back.
        assertThat(ready.queryForObject("SELECT COUNT(*) FROM CUSDEC830A1", Integer.class)).isEqualTo(before);
        assertThat(ready.queryForObject("SELECT COUNT(*) FROM CUSDEC830B1", Integer.class)).isZero();
        // The next save still gets 000042X, so the failed attempt used up no number.
        assertThat(save("{\"trustCode\":\"A1001\"}").get("expoJechlNo").asText()).isEqualTo("13996" + YY + "000042X");
    }

    private ResultActions shippers(String query) throws Exception {
        return mvc.perform(get("/api/ncustoms/shippers?" + query).header("Authorization", bearer(UserRole.STAFF)))
                .andExpect(status().isOk());
    }

    private JsonNode save(String body) throws Exception {
        String out = mvc.perform(post(SAVE).header("Authorization", bearer(UserRole.ADMIN))
                        .contentType(MediaType.APPLICATION_JSON).content(body))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        return json.readTree(out);
    }

    // The column text is placed straight into the SQL, so callers may pass an expression such as a
    // sum of two columns; the value comes back as a String.
    private String a1(JsonNode saved, String column) {
        return ready.queryForObject("SELECT " + column + " FROM CUSDEC830A1 WHERE SN=?", String.class,
                saved.get("expoKey").asLong());
    }
}
