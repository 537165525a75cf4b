/*
 * Reads master data and writes export declaration drafts over the readyDataSource connection pool.
 * Registrant, customer and warehouse lookups each open their own connection, run one query and
 * turn an SQLException into an HTTP 500. createTempSaveWithContainer runs one transaction: it
 * inserts a CUSDEC830A1 header and keeps its generated SN, inserts one CUSDEC830B1 item that
 * points to it, inserts one CUSDEC830C1 line that points to both, then assigns a report number and
 * fills the name columns on the header before it commits. A failure at any step rolls back the
 * whole transaction. Temp saves are serialized on this instance's monitor, and a code-to-name map
 * is shared across calls and reloaded after an hour.
 */
package dalmelia.ccustoms.ready.service;

import dalmelia.ccustoms.ncustoms.dto.CreateNcustomsContainerTempSaveRequest;
import dalmelia.ccustoms.ncustoms.dto.NcustomsContainerTempSaveResponse;
import dalmelia.ccustoms.ncustoms.dto.NcustomsProfileOptionsResponse;
import dalmelia.ccustoms.ncustoms.dto.NcustomsShipperResponse;
import dalmelia.ccustoms.ncustoms.master.MasterCodeOption;
import dalmelia.ccustoms.ncustoms.master.WarehouseOption;
import dalmelia.ccustoms.user.User;
import dalmelia.ccustoms.user.UserRepository;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.server.ResponseStatusException;

/**
 * Ready(레디) 수출 신고 연동 서비스.
 *
 * <p>Ready DB 의 CUSDEC830A1/B1/C1 에 넣을 때 <b>마스터(거래처/장치장/환율)
 * 는 Ready DB 에서 조회</b>하고, 실제 거래 값(화주/거래처/물품/금액 등)만
 * {@link CreateNcustomsContainerTempSaveRequest} 로 받아온다.</p>
 *
 * <p>{@code ready.datasource.enabled=true} 일 때만 활성화된다.</p>
 */
@Slf4j
@Service
@ConditionalOnProperty(prefix = "ready.datasource", name = "enabled", havingValue = "true")
public class ReadyExportService {

    /**
     * Eight digits, year then month then day. Characters 2 to 4 of this text give the two-digit
     * year that is stored as Rpt_Year and used to pick the report-number sequence.
     */
    private static final DateTimeFormatter YMD = DateTimeFormatter.ofPattern("yyyyMMdd");
    private static final DateTimeFormatter YMD_HMS = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

    /**
     * Every query and insert in this class uses this pool. The pool is selected by qualifier, so
     * it is never the application's default data source.
     */
    private final DataSource readyDataSource;
    private final UserRepository userRepository;

    /**
     * Constructor injection. The repository is used only to turn an acting user id into a REG_ID.
     */
    public ReadyExportService(@Qualifier("readyDataSource") DataSource readyDataSource,
                              UserRepository userRepository) {
        this.readyDataSource = readyDataSource;
        this.userRepository = userRepository;
    }

    /** 작성자(REG_ID) 목록 - Ready 에서 라이브 조회. */
    public NcustomsProfileOptionsResponse getProfileOptions() {
        // userCodes always holds the single fixed entry added below. Only writers depends on the
        // database.
        List<NcustomsProfileOptionsResponse.UserCodeOption> userCodes = new ArrayList<>();
        List<NcustomsProfileOptionsResponse.WriterOption> writers = new ArrayList<>();

        userCodes.add(new NcustomsProfileOptionsResponse.UserCodeOption("RDY", "레디 통합"));

        // Picks up to 50 distinct REG_ID values, most frequent first. Null and whitespace-only ids
        // are filtered in SQL, so the Java check below only removes ids that are empty after
        // trimming.
        String regSql = """
            SELECT TOP 50 REG_ID, COUNT(*) AS cnt
            FROM CUSDEC830A1
            WHERE REG_ID IS NOT NULL AND LTRIM(RTRIM(REG_ID)) <> ''
            GROUP BY REG_ID
            ORDER BY cnt DESC
            """;
        try (Connection conn = readyDataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(regSql);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                String regId = trim(rs.getString("REG_ID"));
                // The trimmed id serves as both the option's code and its label.
                if (!regId.isEmpty()) writers.add(new NcustomsProfileOptionsResponse.WriterOption(regId, regId));
            }
        } catch (SQLException e) {
            log.error("[Ready] failed to load profile options", e);
            // The cause goes only to the log. The caller receives a generic 500 message.
            throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR,
                    "failed to load ready profile options");
        }

        return new NcustomsProfileOptionsResponse(userCodes, writers);
    }

    /**
     * Always returns an empty immutable list, so callers get no post codes from this service.
     */
    public List<String> getPostCodes() {
        return List.of();
    }

    /** 거래처 목록 - CDCUSTOMA1 라이브 조회. */
    public List<NcustomsShipperResponse> getShippers(String codePrefix, String keyword, Integer limit) {
        // Clamps the row count to the range 1 to 500. For example, null gives 100, 0 or -5 gives
        // 1, and 900 gives 500.
        int safeLimit = limit == null ? 100 : Math.max(1, Math.min(limit, 500));
        boolean hasKeyword = keyword != null && !keyword.isBlank();

        // TOP takes the number as literal SQL text. Only the bounded int safeLimit is formatted
        // in; both caller strings are bound through placeholders below.
        StringBuilder sql = new StringBuilder(
                ("""
                SELECT TOP %d Co, SdNo, Co_Name, Boss_Name, Addr1, LastRptDay
                FROM CDCUSTOMA1
                WHERE 1=1
                """).formatted(safeLimit));
        // Values are added in the same order their placeholders are appended, which the positional
        // binding loop relies on.
        List<Object> params = new ArrayList<>();

        // A blank prefix or "00" skips the code filter. A prefix such as "12" becomes Co LIKE
        // '12%' after trimming.
        if (codePrefix != null && !codePrefix.isBlank() && !"00".equals(codePrefix.trim())) {
            sql.append(" AND Co LIKE ? ");
            params.add(codePrefix.trim() + "%");
        }
        if (hasKeyword) {
            // The trimmed keyword may match anywhere in either name. It is added twice because the
            // clause has two placeholders.
            sql.append(" AND (Co_Name LIKE ? OR Boss_Name LIKE ?) ");
            String k = "%" + keyword.trim() + "%";
            params.add(k);
            params.add(k);
        }
        // ORDER BY has to follow every optional filter, so it is appended last.
        sql.append(" ORDER BY Co_Name");

        List<NcustomsShipperResponse> out = new ArrayList<>();
        try (Connection conn = readyDataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql.toString())) {
            // JDBC parameter indexes start at 1, hence i + 1.
            for (int i = 0; i < params.size(); i++) ps.setObject(i + 1, params.get(i));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // trim maps a null column to "", so no field of the response is null.
                    out.add(NcustomsShipperResponse.builder()
                            .dealCode(trim(rs.getString("Co")))
                            .dealSaup(trim(rs.getString("SdNo")))
                            .dealSangho(trim(rs.getString("Co_Name")))
                            .dealName(trim(rs.getString("Boss_Name")))
                            .dealJuso(trim(rs.getString("Addr1")))
                            .editDtTime(trim(rs.getString("LastRptDay")))
                            .build());
                }
            }
        } catch (SQLException e) {
            log.error("[Ready] failed to get shippers", e);
            throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR, "failed to load shippers");
        }
        return out;
    }

    /** 장치장 목록 (간소) - Ready CDPLACE 에서 코드+명만 반환. */
    public List<MasterCodeOption> getWarehouses() {
        List<MasterCodeOption> out = new ArrayList<>();
        // In this SQL dialect, concatenating with NULL yields NULL. COALESCE keeps display as the
        // code plus a space when Dv_Pa is missing.
        String sql = """
            SELECT Pa_Code, Pa_Code + ' ' + COALESCE(Dv_Pa,'') AS display
            FROM CDPLACE
            WHERE Pa_Code IS NOT NULL AND LTRIM(RTRIM(Pa_Code)) <> ''
            ORDER BY Pa_Code
            """;
        try (Connection conn = readyDataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                String code = trim(rs.getString("Pa_Code"));
                String name = trim(rs.getString("display"));
                // Rows whose code is empty after trimming are dropped. The label falls back to the
                // code when display is empty.
                if (!code.isEmpty()) out.add(new MasterCodeOption(code, name.isEmpty() ? code : name));
            }
        } catch (SQLException e) {
            log.error("[Ready] failed to get warehouses", e);
            throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR, "장치장 마스터 조회 실패");
        }
        return out;
    }

    /** 장치장 상세 (코드, 이름, 주소). */
    public List<WarehouseOption> getWarehousesDetailed() {
        List<WarehouseOption> out = new ArrayList<>();
        // Returns the name and address as separate fields instead of one concatenated label, in
        // the same code order.
        String sql = """
            SELECT Pa_Code, Dv_Pa, Addr
            FROM CDPLACE
            WHERE Pa_Code IS NOT NULL AND LTRIM(RTRIM(Pa_Code)) <> ''
            ORDER BY Pa_Code
            """;
        try (Connection conn = readyDataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                String code = trim(rs.getString("Pa_Code"));
                String name = trim(rs.getString("Dv_Pa"));
                String addr = trim(rs.getString("Addr"));
                if (!code.isEmpty()) {
                    // An empty name falls back to the code. An empty address is kept as "".
                    out.add(new WarehouseOption(code, name.isEmpty() ? code : name, addr));
                }
            }
        } catch (SQLException e) {
            log.error("[Ready] failed to get warehouses detailed", e);
            throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR, "장치장 상세 조회 실패");
        }
        return out;
    }

    /**
     * synchronized makes every temp save on this bean run one at a time, which the MAX+1 report
     * numbering depends on. The response carries the A1 identity as expoKey, the assigned report
     * number, the request's container number ("" when null) and the time the method started.
     */
    public synchronized NcustomsContainerTempSaveResponse createTempSaveWithContainer(
            CreateNcustomsContainerTempSaveRequest req,
            Long actorUserId,
            String actorLoginId
    ) {
        // Rejected with 400 before any connection is taken.
        if (req == null) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "요청값이 null입니다.");
        }

        // Resolved once, then written into REG_ID, MOD_ID and Rpt_Firm across all three tables.
        String regId = resolveRegId(userRepository, actorUserId, actorLoginId);
        // today supplies the default report date and the two-digit year. now is returned to the
        // caller only and is never written to the tables.
        String today = LocalDate.now().format(YMD);
        String now = LocalDateTime.now().format(YMD_HMS);

        try (Connection conn = readyDataSource.getConnection()) {
            // With auto-commit off, the three inserts and the two later updates become visible
            // together or not at all.
            conn.setAutoCommit(false);
            try {
                // 1) CUSDEC830A1
                long snA1 = insertA1(conn, req, regId, today);
                // 2) CUSDEC830B1
                long snB1 = insertB1(conn, req, regId, snA1);
                // 3) CUSDEC830C1
                insertC1(conn, req, regId, snA1, snB1);
                // 4) MAX(Rpt_No 시퀀스)+1 채번 후, 다시 A1 에 업데이트
                String rptNo = allocateAndAssignRptNo(conn, snA1, "13996", today.substring(2, 4));

                log.info("[Ready] CUSDEC830 저장 OK regId={}, snA1={}, snB1={}, Rpt_No={}",
                        regId, snA1, snB1, rptNo);
                // Committed only after the number is assigned and the names are filled, so no
                // header is ever stored without Rpt_No.
                conn.commit();

                return NcustomsContainerTempSaveResponse.builder()
                        .expoKey(String.valueOf(snA1))
                        .expoJechlNo(rptNo)
                        .containerNo(nz(req.getContainerNo()))
                        .addDtTime(now)
                        .build();
            } catch (Exception e) {
                // The rollback runs before rethrowing. The outer catch then closes the connection,
                // logs the error and wraps it.
                conn.rollback();
                throw e;
            }
        } catch (Exception e) {
            // This also catches failures from getConnection and rollback. The cause's message is
            // copied into the 500 response text.
            log.error("[Ready] CUSDEC830 임시저장 INSERT 실패", e);
            throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR,
                    "레디 임시저장 실패: " + e.getMessage());
        }
    }

    // ============================================================
    // CUSDEC830A1
    // ============================================================
    private long insertA1(Connection conn, CreateNcustomsContainerTempSaveRequest req, String regId, String today)
            throws SQLException {
        // Defaults to "H". The same value fills Rpt_Divi and decides Cont_in_gbn below.
        String singoGbn = nz(req.getSingoGbn(), "H");
        String suchuljaCodeEff = req.effectiveSuchuljaCode();
        // 회사 마스터는 Ready CDCUSTOMA1 에서 라이브 조회
        CustomerInfo exporter    = lookupCustomer(conn, suchuljaCodeEff, req.getSuchuljaSangho(), null, null);
        // All three customer lookups run on the transaction's connection. A missing code or a
        // missing row falls back to the request's own name, tg number and registration number.
        CustomerInfo commissioner = lookupCustomer(conn, req.getTrustCode(), req.getTrustSangho(), req.getTrustTong(), req.getTrustSaup());
        CustomerInfo manufacturer = lookupCustomer(conn, req.getWhajuCode(), req.getWhajuSangho(), req.getWhajuTong(), req.getWhajuSaup());
        // Only the address from this lookup affects the insert, because lookupPlace always returns
        // an empty post.
        PlaceInfo place = lookupPlace(conn, req.getBanipNo());

        BigDecimal latestUsdRate = lookupLatestUsdRate(conn);
        // Precedence is a positive request rate, then the latest CDEXCH rate, then the constant
        // 1400. A zero or negative request rate is ignored.
        BigDecimal usdExch = req.getUsdExch() != null && req.getUsdExch().signum() > 0
                ? req.getUsdExch()
                : (latestUsdRate != null ? latestUsdRate : new BigDecimal("1400"));
        BigDecimal amt = req.getGyeljeInput() == null ? BigDecimal.ZERO : req.getGyeljeInput();
        // Rounded to whole units, half up. For example, an amount of 100.25 at a rate of 1333
        // gives 133633.25, which is stored as 133633. A missing amount gives 0.
        BigDecimal totKrw = amt.multiply(usdExch).setScale(0, RoundingMode.HALF_UP);

        // A missing harbour code defaults to "KRINC", which normalizes to "ICN".
        String fodCode   = normalizePortCode(nz(req.getHangguCode(), "KRINC"));
        // Binding is purely positional. Each setter below must stay at the same offset as its
        // column, and REG_DATE and MOD_DATE take no bind because they use GETDATE().
        String sql = """
            INSERT INTO CUSDEC830A1 (
                MEMBER_ID, DIVISION_ID, REG_ID, REG_DATE, MOD_ID, MOD_DATE,
                Rpt_Day, Rpt_Firm, Rpt_Mark, Rpt_Boss_Nm,
                Exp_Code, Exp_Firm, Exp_Divi, Comm_Code, Comm_Firm, Comm_TgNo,
                Exp_Boss_Name, Exp_Addr1, Exp_Addr2, Exp_Sdno, Exp_Sdno_Divi, Exp_Tgno, Exp_Post,
                Mak_Code, Mak_Firm, Mak_TgNo, InLocalCd,
                Buy_Mark, Buy_Firm,
                Rpt_Cus, Rpt_Sec, Rpt_Year, Rpt_Divi,
                Exc_Divi, Exp_Ki, Con_Met,
                Ta_St_iso, Fod_Code, Tra_Met, Tra_Cta,
                Mak_Fin_Day, Gds_Post, Gds_Addr1,
                Used_Divi, Up5ac_Divi, Ret_Divi, Cont_in_gbn,
                Tot_Wt, Ut, Tot_Pack_Cnt, Tot_Pack_Ut,
                Tot_Rpt_Krw, Tot_Rpt_Usd,
                Fre_Krw, Fre_Ut, Fre_Amt, Insu_Krw, Insu_Ut, Insu_Amt,
                Amt_Cod, Cur, Amt, Exc_Rate_Usd, Exc_Rate_Cur, Fob_Yn,
                Chk_Pa_Mark, Ware_Mark, File_No, Chk_Met_Gbn, Tot_Ran, Modi_Rpt
            ) VALUES (
                ?, ?, ?, GETDATE(), ?, GETDATE(),
                ?, ?, ?, ?,
                ?, ?, ?, ?, ?, ?,
                ?, ?, ?, ?, ?, ?, ?,
                ?, ?, ?, ?,
                ?, ?,
                ?, ?, ?, ?,
                ?, ?, ?,
                ?, ?, ?, ?,
                ?, ?, ?,
                ?, ?, ?, ?,
                ?, ?, ?, ?,
                ?, ?,
                ?, ?, ?, ?, ?, ?,
                ?, ?, ?, ?, ?, ?,
                ?, ?, ?, ?, ?, ?
            )
            """;

        // Asks for the identity SN so that B1, C1 and the later updates can reference this header.
        try (PreparedStatement ps = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            int i = 1;
            // MEMBER_ID and DIVISION_ID are always empty strings. REG_ID, then MOD_ID (after the
            // GETDATE column), both take regId.
            ps.setString(i++, ""); ps.setString(i++, ""); ps.setString(i++, regId); ps.setString(i++, regId);
            // Rpt_Mark must stay equal to the mark that createTempSaveWithContainer passes to
            // allocateAndAssignRptNo, because the sequence query filters on this column.
            ps.setString(i++, nz(req.getSingoDate(), today)); ps.setString(i++, regId); ps.setString(i++, "13996"); ps.setString(i++, "");
            // nz(s, def) treats blank the same as null, so a blank request name is replaced by the
            // master's name.
            ps.setString(i++, nz(suchuljaCodeEff)); ps.setString(i++, nz(req.getSuchuljaSangho(), exporter.name())); ps.setString(i++, nz(req.getSuchuljaGbn(), "C"));
            // Comm_TgNo comes from the master row when it exists, and otherwise from the request's
            // trust tong value.
            ps.setString(i++, nz(req.getTrustCode())); ps.setString(i++, nz(req.getTrustSangho(), commissioner.name())); ps.setString(i++, nz(commissioner.tgno()));
            ps.setString(i++, nz(exporter.bossName())); ps.setString(i++, nz(exporter.addr1(), "서울")); ps.setString(i++, nz(exporter.addr2()));
            ps.setString(i++, nz(exporter.sdno())); ps.setString(i++, "5AA"); ps.setString(i++, nz(exporter.tgno())); ps.setString(i++, nz(exporter.post()));
            // When the request gives no manufacturer code, Mak_Code becomes "00F" and Mak_TgNo is
            // forced to the fixed text, ignoring any master value.
            String makCode = nz(req.getWhajuCode(), "00F");
            ps.setString(i++, makCode); ps.setString(i++, nz(manufacturer.name(), "미상")); ps.setString(i++, "00F".equals(makCode) ? "제조미상9999000" : nz(manufacturer.tgno(), "제조미상9999000"));
            // InLocalCd comes from the exporter master, or "999" when the exporter is unknown.
            ps.setString(i++, nz(exporter.inLocalCd(), "999"));
            ps.setString(i++, nz(req.getGumaejaCode())); ps.setString(i++, nz(req.getGumaejaSangho()));
            // Rpt_Year is the same two-digit slice of today that is handed to the numbering step.
            ps.setString(i++, nz(req.getSegwan(), "010")); ps.setString(i++, nz(req.getGwa(), "10")); ps.setString(i++, today.substring(2, 4)); ps.setString(i++, singoGbn);
            ps.setString(i++, nz(req.getTradeType(), "11")); ps.setString(i++, nz(req.getEventType(), "A")); ps.setString(i++, nz(req.getPaymentMethod(), "TT"));
            ps.setString(i++, nz(req.getMokjukCode(), "KG")); ps.setString(i++, fodCode); ps.setString(i++, nz(req.getUnsongType(), "40")); ps.setString(i++, "ETC");
            // lookupPlace always returns an empty post, so Gds_Post is the request's post code or
            // "999". Gds_Addr1 prefers the warehouse master address.
            ps.setString(i++, nz(req.getSingoDate(), today)); ps.setString(i++, nz(place.post(), nz(req.getPostCode(), "999"))); ps.setString(i++, nz(place.addr(), nz(req.getLocationAddr())));
            // Cont_in_gbn is "Y" only when singoGbn is exactly "B".
            ps.setString(i++, "N"); ps.setString(i++, "A"); ps.setString(i++, "NO"); ps.setString(i++, "B".equals(singoGbn) ? "Y" : "N");
            // Weight and package count are written as NULL, not 0, when missing.
            setBig(ps, i++, req.getTotalWeight()); ps.setString(i++, nz(req.getWeightUnit(), "KG")); setBig(ps, i++, req.getPackageCount()); ps.setString(i++, nz(req.getPackageUnit(), "OU"));
            // These totals fall back to 0 when no amount is given, while Amt below is written as
            // NULL. Both rate columns store the rate the KRW total used.
            setBig(ps, i++, nzBig(totKrw)); setBig(ps, i++, nzBig(req.getGyeljeInput()));
            // Freight and insurance in KRW use the same rate. A missing amount stores 0, not NULL.
            setBig(ps, i++, nzBig(mul(req.getFreight(), usdExch))); ps.setString(i++, nz(req.getCurrency(), "USD")); setBig(ps, i++, nzBig(req.getFreight()));
            // Same pattern as freight: KRW value, currency code, then the raw amount.
            setBig(ps, i++, nzBig(mul(req.getInsurance(), usdExch))); ps.setString(i++, nz(req.getCurrency(), "USD")); setBig(ps, i++, nzBig(req.getInsurance()));
            ps.setString(i++, nz(req.getIndojo(), "FOB")); ps.setString(i++, nz(req.getCurrency(), "USD")); setBig(ps, i++, req.getGyeljeInput());
            setBig(ps, i++, usdExch); setBig(ps, i++, usdExch); ps.setString(i++, "N");
            // Chk_Pa_Mark and Ware_Mark both take the warehouse code. File_No takes the invoice
            // number.
            ps.setString(i++, nz(req.getBanipNo())); ps.setString(i++, nz(req.getBanipNo())); ps.setString(i++, nz(req.getIvNo())); ps.setString(i++, "A"); ps.setString(i++, "1"); ps.setString(i++, "수출");

            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                // A missing key throws, which rolls back the transaction in the caller.
                if (keys.next()) return keys.getLong(1);
                throw new SQLException("CUSDEC830A1 SN(IDENTITY) 받기 실패");
            }
        }
    }

    // ============================================================
    // CUSDEC830B1
    // ============================================================
    private long insertB1(Connection conn, CreateNcustomsContainerTempSaveRequest req, String regId, long snA1)
            throws SQLException {
        // Unlike the header total, this product is not rounded and uses only the request's rate.
        // It is null, and so stored as NULL, when either factor is missing.
        BigDecimal totKrw = mul(req.getGyeljeInput(), req.getUsdExch());
        // Exactly one item is written per draft, with Ran_No fixed at '001'.
        String sql = """
            INSERT INTO CUSDEC830B1 (
                SNA1, MEMBER_ID, DIVISION_ID, REG_ID, REG_DATE, MOD_ID, MOD_DATE,
                Ran_No, Hs, Std_Gnm, Exc_Gnm, Mg_Code, Model_Gnm,
                Rpt_Krw, Rpt_Usd, Cur_Ut, Amt_Cod, Con_Amt,
                Sun_Wt, Sun_Ut, Pack_Cnt, Pack_Ut, Ori_st_mark1
            ) VALUES (
                ?, ?, ?, ?, GETDATE(), ?, GETDATE(),
                '001', ?, ?, ?, ?, ?,
                ?, ?, ?, ?, ?,
                ?, ?, ?, ?, ?
            )
            """;
        // The generated SN becomes the SNB1 reference in C1.
        try (PreparedStatement ps = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            int i = 1;
            // SNA1 ties this item to the header inserted just before it.
            ps.setLong(i++, snA1); ps.setString(i++, ""); ps.setString(i++, ""); ps.setString(i++, regId); ps.setString(i++, regId);
            ps.setString(i++, nz(req.getHsCode()));
            ps.setString(i++, nz(req.getItemNameLine1(), req.getItemName()));
            ps.setString(i++, nz(req.getItemName()));
            ps.setString(i++, ""); // Mg_Code
            ps.setString(i++, nz(req.getItemNameLine3()));
            // Rpt_Krw, then Rpt_Usd and its currency. The amount is written as NULL when missing.
            setBig(ps, i++, totKrw); setBig(ps, i++, req.getGyeljeInput()); ps.setString(i++, nz(req.getCurrency(), "USD"));
            // Con_Amt repeats the payment amount given for Rpt_Usd.
            ps.setString(i++, nz(req.getIndojo(), "FOB")); setBig(ps, i++, req.getGyeljeInput());
            setBig(ps, i++, req.getTotalWeight()); ps.setString(i++, nz(req.getWeightUnit(), "KG"));
            setBig(ps, i++, req.getPackageCount()); ps.setString(i++, nz(req.getPackageUnit(), "OU"));
            ps.setString(i++, nz(req.getOriginCountry(), "KR"));
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                if (keys.next()) return keys.getLong(1);
                throw new SQLException("CUSDEC830B1 SN(IDENTITY) 받기 실패");
            }
        }
    }

    // ============================================================
    // CUSDEC830C1
    // ============================================================
    private void insertC1(Connection conn, CreateNcustomsContainerTempSaveRequest req,
                          String regId, long snA1, long snB1) throws SQLException {
        // Ran_No '001' and Sil '01' tie this single line to the single B1 item.
        String sql = """
            INSERT INTO CUSDEC830C1 (
                SNA1, SNB1, MEMBER_ID, DIVISION_ID, REG_ID, REG_DATE, MOD_ID, MOD_DATE,
                Ran_No, Sil, Mg_Cd, Gnm1, Comp1,
                Qty, Qty_Ut, Price, Amt, Hs
            ) VALUES (
                ?, ?, ?, ?, ?, GETDATE(), ?, GETDATE(),
                '001', '01', ?, ?, ?,
                ?, ?, ?, ?, ?
            )
            """;
        // No generated key is needed because nothing references C1 rows.
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            int i = 1;
            // Both parent keys are bound first, in the same order as their columns.
            ps.setLong(i++, snA1); ps.setLong(i++, snB1); ps.setString(i++, ""); ps.setString(i++, ""); ps.setString(i++, regId); ps.setString(i++, regId);
            ps.setString(i++, ""); // Mg_Cd
            ps.setString(i++, nz(req.getItemNameLine1(), req.getItemName()));
            ps.setString(i++, nz(req.getItemNameLine3()));
            // Qty is written as NULL when missing, and its unit is always "U".
            setBig(ps, i++, req.getQty()); ps.setString(i++, "U");
            // Price and Amt both take the payment amount, so unit price equals line total whatever
            // the quantity.
            setBig(ps, i++, req.getGyeljeInput()); setBig(ps, i++, req.getGyeljeInput());
            ps.setString(i++, nz(req.getHsCode()));
            ps.executeUpdate();
        }
    }

    // ============================================================
    // 헬퍼
    // ============================================================
    public static String resolveRegId(UserRepository userRepository, Long actorUserId, String actorLoginId) {
        // Resolution order: the trimmed name of the user with actorUserId, if that user exists and
        // has a non-blank name; otherwise the login id as given, untrimmed; otherwise the fixed
        // constant. The method is static and receives the repository, so it can run without an
        // instance.
        if (actorUserId != null) {
            User user = userRepository.findById(actorUserId).orElse(null);
            if (user != null && user.getName() != null && !user.getName().isBlank()) {
                return user.getName().trim();
            }
        }
        if (actorLoginId != null && !actorLoginId.isBlank()) return actorLoginId;
        return "carivpush";
    }

    /**
     * Normalizes null to "" and trims, so master columns never leak null into the responses or the
     * inserts.
     */
    private static String trim(String s) { return s == null ? "" : s.trim(); }
    private static String nz(String s) { return s == null ? "" : s; }
    /**
     * Blank input counts as missing here, unlike the one-argument form, which keeps whitespace.
     */
    private static String nz(String s, String def) { return (s == null || s.isBlank()) ? def : s; }
    /**
     * Null in either factor gives null, which setBig then stores as SQL NULL.
     */
    private static BigDecimal mul(BigDecimal a, BigDecimal b) {
        if (a == null || b == null) return null;
        return a.multiply(b);
    }
    private static void setBig(PreparedStatement ps, int idx, BigDecimal v) throws SQLException {
        // Binds a typed NUMERIC null so drivers that need a type for null accept it.
        if (v == null) ps.setNull(idx, Types.NUMERIC);
        else ps.setBigDecimal(idx, v);
    }
    /**
     * Used where a missing amount must become 0 instead of NULL.
     */
    private static BigDecimal nzBig(BigDecimal v) { return v == null ? BigDecimal.ZERO : v; }

    /* ===== Ready 중심: 마스터 라이브 조회 ===== */

    /** 거래처 마스터 조회 (Ready CDCUSTOMA1). 코드가 없거나 조회 실패 시 요청값으로 fallback. */
    private CustomerInfo lookupCustomer(Connection conn, String code,
                                        String fallbackSangho, String fallbackTong, String fallbackSaup) {
        // The fallbacks are made non-null first, so every CustomerInfo field is a string.
        String fSangho = nz(fallbackSangho);
        String fTong = nz(fallbackTong);
        String fSaup = nz(fallbackSaup);
        // A blank code skips the query and builds the result from request values only.
        if (code == null || code.isBlank()) {
            return CustomerInfo.fallback(fSangho, fTong, fSaup);
        }

        String sql = "SELECT TOP 1 Co_Name, Boss_Name, Addr1, Addr2, SdNo, TgNo, Post_No, "
                   + "Gds_Post, Gds_Addr1, Gds_Addr2, Gds_Name, InLocalCd "
                   + "FROM CDCUSTOMA1 WHERE Co = ?";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            // The code is trimmed before matching. TOP 1 picks an arbitrary row if Co is
            // duplicated.
            ps.setString(1, code.trim());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    // Only name, registration number and tg number fall back to request values
                    // when blank. Every other field stays "".
                    return new CustomerInfo(
                            nz(trim(rs.getString("Co_Name")), fSangho),
                            trim(rs.getString("Boss_Name")),
                            trim(rs.getString("Addr1")),
                            trim(rs.getString("Addr2")),
                            nz(trim(rs.getString("SdNo")), fSaup),
                            nz(trim(rs.getString("TgNo")), fTong),
                            trim(rs.getString("Post_No")),
                            trim(rs.getString("Gds_Post")),
                            trim(rs.getString("Gds_Addr1")),
                            trim(rs.getString("Gds_Addr2")),
                            trim(rs.getString("Gds_Name")),
                            trim(rs.getString("InLocalCd"))
                    );
                }
            }
        } catch (SQLException e) {
            // The error is logged at warn and not rethrown, so a lookup failure never aborts the
            // save on its own.
            log.warn("[Ready] CDCUSTOMA1 lookup 실패 code={} : {}", code, e.getMessage());
        }
        return CustomerInfo.fallback(fSangho, fTong, fSaup);
    }

    /** 장치장 마스터 조회 (Ready CDPLACE). */
    private PlaceInfo lookupPlace(Connection conn, String paCode) {
        // A blank code returns the empty place without querying.
        if (paCode == null || paCode.isBlank()) return PlaceInfo.empty();
        String sql = "SELECT TOP 1 Dv_Pa, Addr FROM CDPLACE WHERE Pa_Code = ?";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, paCode.trim());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    // Only the address is kept. The post is always "".
                    return new PlaceInfo("", trim(rs.getString("Addr")));
                }
            }
        } catch (SQLException e) {
            // Errors are swallowed as in lookupCustomer, and the insert continues with an empty
            // place.
            log.warn("[Ready] CDPLACE lookup 실패 paCode={} : {}", paCode, e.getMessage());
        }
        return PlaceInfo.empty();
    }

    /** 신고번호 채번: Rpt_Mark + Rpt_Year(2자리) + 순번 6자리 + "X". */
    private String allocateAndAssignRptNo(Connection conn, long snA1, String rptMark, String rptYear) throws SQLException {
        // The next sequence is the highest existing one for this mark and year plus one, read
        // inside the caller's transaction; temp saves run one at a time, so two never read the
        // same maximum. Rows with an empty or null number are ignored.
        String maxSql = """
            SELECT MAX(CAST(SUBSTRING(Rpt_No, 8, 6) AS INT))
            FROM CUSDEC830A1
            WHERE Rpt_Mark = ? AND Rpt_Year = ? AND Rpt_No <> '' AND Rpt_No IS NOT NULL
            """;
        // The sequence is per mark and two-digit year, so it starts again at 1 for each new year
        // value.
        int nextSeq;
        try (PreparedStatement ps = conn.prepareStatement(maxSql)) {
            ps.setString(1, rptMark);
            ps.setString(2, rptYear);
            try (ResultSet rs = ps.executeQuery()) {
                // No matching rows yields a single NULL MAX, which is treated as 0, so the first
                // number in a year gets sequence 1.
                int max = rs.next() && rs.getObject(1) != null ? rs.getInt(1) : 0;
                nextSeq = max + 1;
            }
        }
        // For example, mark 13996, year "NN" and sequence 42 give "13996NN000042X". Digits 8 to 13
        // are then the sequence, which is what the SUBSTRING above reads back while the mark stays
        // five characters long.
        String rptNo = String.format("%s%s%06d%s", rptMark, rptYear, nextSeq, "X");

        // Rpt_Seq is always "00", and the memo marks the row as an automatic temp save.
        try (PreparedStatement ps = conn.prepareStatement("UPDATE CUSDEC830A1 SET Rpt_No=?, Rpt_Seq=?, USER_MEMO=? WHERE SN=?")) {
            ps.setString(1, rptNo);
            ps.setString(2, "00");
            ps.setString(3, "자동임시저장");
            ps.setLong(4, snA1);
            ps.executeUpdate();
        }

        // 코드명(Nm) 컬럼 채움
        augmentCodeNames(conn, snA1);
        // The number is returned only after the name columns are filled.
        return rptNo;
    }

    private void augmentCodeNames(Connection conn, long snA1) throws SQLException {
        // The map is loaded from CUSDEC830A1 itself, so names come from earlier rows that used the
        // same code.
        Map<String, String> map = codeNameCache(conn);
        // Reads back the eight code values just inserted. The select order must match cols below.
        String sel = "SELECT Rpt_Divi, Exc_Divi, Exp_Ki, Con_Met, Ta_St_iso, Fod_Code, Tra_Met, Tra_Cta "
                   + "FROM CUSDEC830A1 WHERE SN=?";
        // If the row is not found, every entry stays null and every name becomes "".
        String[] vals = new String[8];
        try (PreparedStatement ps = conn.prepareStatement(sel)) {
            ps.setLong(1, snA1);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    for (int i = 0; i < 8; i++) vals[i] = rs.getString(i + 1);
                }
            }
        }
        // Index i links the selected value, the cache prefix and the i-th Nm placeholder, so all
        // three lists must keep the same order.
        String[] cols = {"Rpt_Divi","Exc_Divi","Exp_Ki","Con_Met","Ta_St_iso","Fod_Code","Tra_Met","Tra_Cta"};
        String upd = "UPDATE CUSDEC830A1 SET Rpt_DiviNm=?, Exc_DiviNm=?, Exp_KiNm=?, Con_MetNm=?, "
                   + "Ta_St_isoNm=?, Fod_CodeNm=?, Tra_MetNm=?, Tra_CtaNm=? WHERE SN=?";
        try (PreparedStatement ps = conn.prepareStatement(upd)) {
            for (int i = 0; i < 8; i++) {
                ps.setString(i + 1, lookupName(map, cols[i], vals[i]));
            }
            // The SN is parameter 9, after the eight name placeholders.
            ps.setLong(9, snA1);
            ps.executeUpdate();
        }
    }

    private static String lookupName(Map<String, String> map, String col, String code) {
        // Keys take the form "column|code". A blank or unknown code gives "", never null.
        if (code == null || code.isBlank()) return "";
        return map.getOrDefault(col + "|" + code, "");
    }

    /**
     * Volatile, so the unsynchronized fast path sees a map fully built by another thread.
     */
    private volatile Map<String, String> codeNameCacheData = null;
    private volatile long codeNameCacheLoadedAt = 0L;
    /**
     * One hour in milliseconds.
     */
    private static final long CODE_NAME_CACHE_TTL_MS = 60L * 60L * 1000L;

    /**
     * Double-checked loading. It locks on this, the same monitor as createTempSaveWithContainer,
     * so reloads never run alongside a temp save on this bean.
     */
    private Map<String, String> codeNameCache(Connection conn) throws SQLException {
        long now = System.currentTimeMillis();
        Map<String, String> cached = codeNameCacheData;
        if (cached != null && (now - codeNameCacheLoadedAt) < CODE_NAME_CACHE_TTL_MS) return cached;
        synchronized (this) {
            // Re-checked under the lock so that threads which waited do not reload a map that was
            // just built.
            if (codeNameCacheData != null && (now - codeNameCacheLoadedAt) < CODE_NAME_CACHE_TTL_MS) return codeNameCacheData;
            Map<String, String> map = new HashMap<>();
            // Column names are concatenated into the SQL text, and they come only from this fixed
            // array.
            String[][] pairs = {
                {"Rpt_Divi","Rpt_DiviNm"}, {"Exc_Divi","Exc_DiviNm"}, {"Exp_Ki","Exp_KiNm"},
                {"Con_Met","Con_MetNm"}, {"Ta_St_iso","Ta_St_isoNm"}, {"Fod_Code","Fod_CodeNm"},
                {"Tra_Met","Tra_MetNm"}, {"Tra_Cta","Tra_CtaNm"},
            };
            for (String[] p : pairs) {
                // 코드별로 가장 많이 쓰인 이름만 취한다 (cnt DESC 정렬 후 첫 행)
                String sql = "SELECT " + p[0] + ", " + p[1] + ", COUNT(*) AS cnt "
                           + "FROM CUSDEC830A1 WHERE " + p[0] + " <> '' AND " + p[1] + " <> '' "
                           + "GROUP BY " + p[0] + ", " + p[1] + " ORDER BY " + p[0] + ", cnt DESC";
                try (PreparedStatement ps = conn.prepareStatement(sql);
                     ResultSet rs = ps.executeQuery()) {
                    String lastCode = null;
                    while (rs.next()) {
                        String code = trim(rs.getString(1));
                        // Later rows for a code already seen are skipped, which leaves only the
                        // first, most frequent, name.
                        if (code.equals(lastCode)) continue;
                        map.put(p[0] + "|" + code, trim(rs.getString(2)));
                        lastCode = code;
                    }
                }
            }
            // The new map replaces the old one as a whole, and readers never see a map that is
            // still being filled.
            codeNameCacheData = map;
            codeNameCacheLoadedAt = now;
            log.info("[Ready] code name cache loaded entries={}", map.size());
            return map;
        }
    }

    /** 최신 USD 환율 (CDEXCH 테이블). 환율 미지정 시 사용. */
    private BigDecimal lookupLatestUsdRate(Connection conn) {
        // Takes the USD rate from the row with the latest Apl_Day.
        String sql = "SELECT TOP 1 Usd FROM CDEXCH ORDER BY Apl_Day DESC";
        try (PreparedStatement ps = conn.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            // Returns the column value as read, which may be null. No row or a query error also
            // yields null, and the caller then uses its constant.
            if (rs.next()) return rs.getBigDecimal(1);
        } catch (SQLException e) {
            log.warn("[Ready] CDEXCH 최신 USD 환율 조회 실패: {}", e.getMessage());
        }
        return null;
    }

    /** 항구 코드 정규화: KRINC→ICN 등. */
    private static String normalizePortCode(String code) {
        // Input is trimmed and uppercased first. For example, " krpus " gives "PUS", while an
        // unlisted code such as "XXABC" comes back unchanged apart from case.
        if (code == null) return "";
        String c = code.trim().toUpperCase();
        return switch (c) {
            case "KRINC" -> "ICN";
            case "KRPUS" -> "PUS";
            case "KRKAN" -> "KAN";
            case "KRUSN" -> "USN";
            case "KRKPO" -> "KPO";
            case "KRMAS" -> "MAS";
            case "KRSEL" -> "SEL";
            case "KRPYT" -> "PYT";
            case "KRGMP" -> "GMP";
            default -> c;
        };
    }

    /** Ready CDCUSTOMA1 한 row 의 핵심 필드. fallback 생성 시 외부 요청값으로 채워진다. */
    private record CustomerInfo(
            String name, String bossName, String addr1, String addr2,
            String sdno, String tgno,
            String post,
            String gdsPost, String gdsAddr1, String gdsAddr2, String gdsName,
            String inLocalCd) {
        /**
         * Note the parameter order (name, tgno, sdno), which differs from the record's field
         * order. Only these three fields are filled, and everything else is "".
         */
        static CustomerInfo fallback(String name, String tgno, String sdno) {
            return new CustomerInfo(nzs(name), "", "", "", nzs(sdno), nzs(tgno),
                    "", "", "", "", "", "");
        }
        /**
         * A null-to-"" helper local to the record.
         */
        private static String nzs(String s) { return s == null ? "" : s; }
    }

    /** Ready CDPLACE 한 row 의 핵심 필드. 미매칭 시 빈 문자열. */
    private record PlaceInfo(String post, String addr) {
        /**
         * Both fields are "", so the nz fallbacks in insertA1 take effect.
         */
        static PlaceInfo empty() { return new PlaceInfo("", ""); }
    }
}
