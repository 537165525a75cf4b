/*
 * Runs the NCUSTOMS-backed endpoints through MockMvc against a live MySQL-protocol database, using
 * the ncustoms JdbcTemplate both to seed rows and to check what the endpoints wrote. Every seeded
 * row carries a reserved marker: codes starting QZ or ZZ, post codes starting 9990, or user code
 * 99990. cleanUp deletes exactly those rows before and after each test, so no test sees another's
 * leftovers. Lookups run as STAFF and temp saves as ADMIN. The relay case test skips HTTP, hands a
 * message straight to the dispatcher, and then reads dexpo and dexpolan.
 */
package dalmelia.ccustoms.ncustoms;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.startsWith;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import dalmelia.ccustoms.relay.RelayClient;
import dalmelia.ccustoms.relay.RelayMessageDispatcher;
import dalmelia.ccustoms.support.IntegrationTest;
import dalmelia.ccustoms.user.UserRole;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.web.servlet.ResultActions;

/** Against the MariaDB of stubs/ncustoms/start-mariadb.sh; rows are set up and removed here. */
@TestPropertySource(properties = {
        "ncustoms.datasource.enabled=true",
        "ncustoms.datasource.url=jdbc:mysql://127.0.0.1:3306/ncustoms?characterEncoding=EUC-KR",
        "ncustoms.datasource.username=ncustoms",
        "ncustoms.datasource.password=ncustoms",
        "ncustoms.profile.user-code=99990",
        "ncustoms.profile.writer-id=w-kim",
        "ncustoms.profile.writer-name=김작성",
        "app.customs-authority=NCUSTOMS",
        "app.relay.pull-enabled=true"})
class NcustomsDatabaseTest extends IntegrationTest {

    // Must equal the ncustoms.profile.user-code property, because cleanup deletes by it and the
    // asserted declaration numbers start with it.
    private static final String USER_CODE = "99990";
    // Korean on purpose, so every master listing must carry non-ASCII text through the EUC-KR
    // connection unchanged.
    private static final String NAME = "한글 명칭";
    /** endpoint, table, code column, name column, test code. */
    private static final String[][] MASTERS = {
            {"countries", "bcountry", "Country_code", "Country_name", "QZ"},
            {"ports", "bport", "Port_code", "Port_name", "QZTST"},
            {"payment-methods", "bgyelje", "Gyelje_code", "Gyelje_content", "QZ"},
            {"transport-types", "bunsong", "Unsong_code", "Unsong_content", "QZ"},
            {"units", "bdanwi", "code", "text", "QZT"},
            {"bonded-areas", "bbose", "Code", "Text", "QZTST"},
            {"export-types", "bexjong", "Exjong_code", "Exjong_content", "QZ"},
            {"warehouses", "djangchi", "Jangchi_code", "Jangchi_name", "QZW02"}};

    // The NCUSTOMS data source, chosen by qualifier, rather than the application's primary one.
    @Autowired
    @Qualifier("ncustomsJdbcTemplate")
    JdbcTemplate db;

    @Autowired
    RelayMessageDispatcher dispatcher;

    @Autowired
    ObjectMapper json;

    // Runs on both sides of each test, so a failed test cannot leave rows that break the next one.
    @BeforeEach
    @AfterEach
    void cleanUp() {
        // Child rows go first because the subquery finds them through dexpo rows; deleting dexpo
        // first would leave it empty and strand the children.
        for (String table : List.of("dexpolan", "dexpocont")) {
            db.update("DELETE FROM " + table + " WHERE Expo_key IN (SELECT Expo_key FROM dexpo WHERE Expo_usercode = ?)", USER_CODE);
        }
        db.update("DELETE FROM dexpo WHERE Expo_usercode = ?", USER_CODE);
        // Every MASTERS test code starts with QZ, and so do the extra warehouse codes QZW01 and
        // QZW03 to QZW05, so one prefix pattern removes them all.
        for (String[] m : MASTERS) db.update("DELETE FROM " + m[1] + " WHERE " + m[2] + " LIKE 'QZ%'");
        db.update("DELETE FROM bindojo WHERE Indojo_code = 'QZT'");
        // The country seeded with a single-space code escapes the QZ pattern, so it is removed by
        // its name instead.
        db.update("DELETE FROM bcountry WHERE Country_name = '빈 코드'");
        db.update("DELETE FROM djangchi WHERE jangchi_post LIKE '9990%'");
        db.update("DELETE FROM ddeal WHERE Deal_code LIKE 'ZZ%'");
    }

    @Test
    void masterListsKeepKoreanSkipBlankCodesAndNameWarehousesByCode() throws Exception {
        // Each master gets one row holding only its code and name columns, with the Korean NAME.
        for (String[] m : MASTERS) {
            db.update("INSERT INTO " + m[1] + " (" + m[2] + ", " + m[3] + ") VALUES (?, ?)", m[4], NAME);
        }
        // An incoterm with a code and no name, to check the fallback to the code.
        db.update("INSERT INTO bindojo (Indojo_code) VALUES ('QZT')");
        db.update("INSERT INTO bcountry VALUES (' ', '빈 코드')");
        db.update("INSERT INTO djangchi (Jangchi_code, Jangchi_name) VALUES ('QZW01', NULL)");

        for (String[] m : MASTERS) {
            // Warehouse names are expected as code, space, name, for example "QZW02 한글 명칭"; every
            // other master returns the bare name.
            String expected = m[0].equals("warehouses") ? m[4] + " " + NAME : NAME;
            masters(m[0]).andExpect(jsonPath("$[?(@.code=='" + m[4] + "')].name").value(expected));
        }
        // A nameless incoterm is listed with its code as its name.
        masters("incoterms").andExpect(jsonPath("$[?(@.code=='QZT')].name").value("QZT"));
        // A row whose code is only a blank is dropped from the country list.
        masters("countries").andExpect(jsonPath("$[?(@.name=='빈 코드')]").isEmpty());
        // A warehouse whose name is NULL is listed as just its code, with no trailing text.
        masters("warehouses").andExpect(jsonPath("$[?(@.code=='QZW01')].name").value("QZW01"));
    }

    @Test
    void shippersByPrefixAndKeywordWithClampedLimit() throws Exception {
        // ZZA01 matches the keyword through its company name and ZZA02 through its person name;
        // ZZB01 matches neither, so prefix ZZ plus keyword gives two rows.
        db.update("INSERT INTO ddeal (Deal_code, Deal_sangho, Deal_name, Deal_juso) VALUES "
                + "('ZZA01', '희망무역', '김철수', '인천 중구'), ('ZZA02', '한빛상사', '이희망', NULL), ('ZZB01', '부산상사', '박민수', NULL)");
        // rangeClosed(0, 500) inserts 501 rows, ZZC0 to ZZC500, one more than the cap tested
        // below.
        db.batchUpdate("INSERT INTO ddeal (Deal_code, Deal_sangho) VALUES (?, ?)",
                IntStream.rangeClosed(0, 500).mapToObj(i -> new Object[]{"ZZC" + i, "상사" + i}).toList());

        assertThat(codes(shippers("codePrefix=ZZA"))).containsExactlyInAnyOrder("ZZA01", "ZZA02");
        JsonNode byKeyword = shippers("codePrefix=ZZ&keyword=희망");
        assertThat(codes(byKeyword)).containsExactlyInAnyOrder("ZZA01", "ZZA02");
        // The address column comes back as dealJuso, and a NULL address does not break the row.
        assertThat(byKeyword.findValuesAsText("dealJuso")).contains("인천 중구");
        // 501 rows match, yet a requested limit of 1000 returns only 500.
        assertThat(shippers("codePrefix=ZZC&limit=1000")).hasSize(500);
        // A limit of 0 is raised to 1 rather than returning nothing.
        assertThat(shippers("codePrefix=ZZC&limit=0")).hasSize(1);
    }

    @Test
    void postCodesAreDistinctAndNotBlank() throws Exception {
        // A plain post code, the same code padded with spaces, and an all-blank value. Trimming
        // and de-duplication should leave one 99901 and no blank entry.
        db.update("INSERT INTO djangchi (Jangchi_code, jangchi_post) VALUES ('QZW03', '99901'), ('QZW04', ' 99901 '), ('QZW05', '  ')");
        List<String> posts = List.of(json.readValue(getJson("/api/ncustoms/post-codes").toString(), String[].class));
        assertThat(posts).containsOnlyOnce("99901").noneMatch(String::isBlank);
    }

    @Test
    void profileOptionsGiveTheUserCodeAndWritersMostUsedFirst() throws Exception {
        String insert = "INSERT INTO dexpo (Expo_jechlno, Expo_usercode, Expo_writer_id, Expo_writer_name) VALUES (?, ?, ?, ?)";
        // wb is inserted once and wa twice, so wa must come first even though wb went in first.
        db.update(insert, "W1", USER_CODE, "wb", "작성자B");
        db.update(insert, "W2", USER_CODE, "wa", "작성자A");
        db.update(insert, "W3", USER_CODE, "wa", "작성자A");

        JsonNode options = getJson("/api/ncustoms/profile-options");
        assertThat(options.at("/userCodes/0/userCode").asText()).isEqualTo(USER_CODE);
        List<String> writers = options.get("writers").findValuesAsText("writerId");
        // isNotNegative makes sure wa is present at all before its position is compared.
        assertThat(writers.indexOf("wa")).isNotNegative().isLessThan(writers.indexOf("wb"));
        assertThat(options.get("writers").get(writers.indexOf("wa")).get("writerName").asText()).isEqualTo("작성자A");
    }

    @Test
    void tempSavesWithContainerGetConsecutiveNumbersAndLandInNcustoms() throws Exception {
        // Two saves back to back, so the second must take the next number.
        JsonNode first = ok(tempSave("MSCU1234567"));
        JsonNode second = ok(tempSave("MSCU7654321"));

        String no = first.get("expoJechlNo").asText();
        // The number is 13 characters long: it starts with the user code and ends with the counter
        // 000001.
        assertThat(no).startsWith(USER_CODE).endsWith("000001").hasSize(13);
        // The expected value only holds while the counter stays below 10; here it goes from 1 to
        // 2.
        assertThat(second.get("expoJechlNo").asText()).isEqualTo(no.substring(0, 12) + "2");
        assertThat(first.get("containerNo").asText()).isEqualTo("MSCU1234567");

        // expoKey is the dexpo primary key, and it links the item and container rows checked
        // below.
        long key = first.get("expoKey").asLong();
        Map<String, Object> header = db.queryForMap("SELECT * FROM dexpo WHERE Expo_key = ?", key);
        // The stored writer id is ADMIN, the role of the posting token, not the configured
        // writer-id; the trust code is also stored as the exporter code.
        assertThat(header).containsEntry("Expo_jechlno", no).containsEntry("Expo_writer_id", "ADMIN")
                .containsEntry("Expo_trust_sangho", "달멜리아무역").containsEntry("Expo_suchulja_code", "ZZA01");
        // The request's itemName is stored in Lan_item_name2.
        assertThat(db.queryForList("SELECT Lan_item_name2 FROM dexpolan WHERE Expo_key = ?", String.class, key))
                .containsExactly("승용자동차");
        assertThat(db.queryForList("SELECT Cont_no FROM dexpocont WHERE Expo_key = ?", String.class, key))
                .containsExactly("MSCU1234567");
    }

    @Test
    void aFailedInsertRollsBackAndAnswers500WithTheCause() throws Exception {
        // Two comma-joined container numbers are too long for the container column. The error
        // reason is the Korean prefix followed by the driver's message.
        tempSave("MSCU1234567, MSCU7654321")
                .andExpect(status().isInternalServerError())
                .andExpect(status().reason(startsWith("엔컴 임시저장 실패: Data truncation")));
        // The header insert is undone with the failed container insert, so no dexpo row remains
        // for the user code.
        assertThat(db.queryForObject("SELECT COUNT(*) FROM dexpo WHERE Expo_usercode = ?", Integer.class, USER_CODE))
                .isZero();
    }

    @Test
    void aReceivedCaseBecomesADeclarationWithOneItemPerCargo() throws Exception {
        // Two cargos; only the second sets isParts.
        String payload = """
                {"caseNo":"QZ-CASE-1","exporterCompanyName":"달멜리아","currency":"USD","totalAmount":9000,
                 "cargos":[{"itemName":"승용차","vin":"KMHQZ000000000001","year":2019},
                           {"itemName":"자동차 부품","isParts":true,"quantity":3}]}""";
        dispatcher.dispatch(new RelayClient.RelayInboundMessage(
                "msg-qz-1", "PEER-KEY", "CASE_PUSH", payload, 0, Instant.now()));

        // Found by case number, because dispatch returns no key.
        Map<String, Object> header = db.queryForMap("SELECT * FROM dexpo WHERE Expo_case_no = 'QZ-CASE-1'");
        // The user code and writer name come from the profile properties, not from the payload.
        assertThat(header).containsEntry("Expo_usercode", USER_CODE).containsEntry("Expo_writer_name", "김작성")
                .containsEntry("Expo_suchulja_sangho", "달멜리아");
        // Each row is concatenated as "line number, item name, parts flag". Lines are numbered
        // from 1 in cargo order; isParts true gives Y, and an absent flag gives N.
        assertThat(db.queryForList("SELECT CONCAT(Lan_no, ' ', Lan_item_name, ' ', Lan_parts) FROM dexpolan "
                + "WHERE Expo_key = ? ORDER BY Lan_no", String.class, header.get("Expo_key")))
                .containsExactly("1 승용차 N", "2 자동차 부품 Y");
    }

    // Asserts HTTP 200 and leaves the JSON checks to the caller.
    private ResultActions masters(String list) throws Exception {
        return mvc.perform(get("/api/ncustoms/masters/" + list).header("Authorization", bearer(UserRole.STAFF)))
                .andExpect(status().isOk());
    }

    private JsonNode getJson(String url) throws Exception {
        return ok(mvc.perform(get(url).header("Authorization", bearer(UserRole.STAFF))));
    }

    private JsonNode shippers(String query) throws Exception {
        return getJson("/api/ncustoms/shippers?" + query);
    }

    // Collects dealCode values in response order; callers that don't care about order compare in
    // any order.
    private static List<String> codes(JsonNode shippers) {
        List<String> out = new ArrayList<>();
        shippers.forEach(s -> out.add(s.get("dealCode").asText()));
        return out;
    }

    // Does not assert a status, so the failure test can expect a 500.
    private ResultActions tempSave(String containerNo) throws Exception {
        String body = """
                {"trustCode":"ZZA01","trustSangho":"달멜리아무역","gyeljeInput":12500.50,"hsCode":"8703231010",
                 "itemName":"승용자동차","itemNameLine1":"USED CAR","qty":1,"containerNo":"%s"}""".formatted(containerNo);
        return mvc.perform(post("/api/ncustoms/exports/temp-with-container")
                .header("Authorization", bearer(UserRole.ADMIN))
                .contentType(MediaType.APPLICATION_JSON).content(body));
    }

    // Fails the test unless the response was 200, then parses the body as a JSON tree.
    private JsonNode ok(ResultActions result) throws Exception {
        return json.readTree(result.andExpect(status().isOk()).andReturn().getResponse().getContentAsString());
    }
}
