/*
 * Reads reference data from the nCUSTOMS MySQL database and writes export declaration drafts to
 * it, using plain JDBC on a dedicated data source. Both draft paths, screen input and a received
 * case payload, build an ordered column-to-value map for the dexpo header plus one map per item
 * line. They then hand these maps to saveDeclaration. That method gets a connection through
 * open(), which sets the EUC-KR session charset, and allocates the submission number with a
 * locking read. It then inserts the header, the item lines and an optional container row before
 * committing. SQL failures are logged and rethrown as HTTP or state exceptions.
 */
package dalmelia.ccustoms.ncustoms.service;

import dalmelia.ccustoms.authority.ncustoms.NcustomsCasePayload;
import dalmelia.ccustoms.authority.ncustoms.NcustomsProfileProperties;
import dalmelia.ccustoms.ncustoms.dto.CreateNcustomsContainerTempSaveRequest;
import dalmelia.ccustoms.ncustoms.dto.NcustomsContainerTempSaveResponse;
import dalmelia.ccustoms.ncustoms.dto.NcustomsProfileOptionsResponse;
import dalmelia.ccustoms.ncustoms.dto.NcustomsShipperResponse;
import dalmelia.ccustoms.ready.service.ReadyExportService;
import dalmelia.ccustoms.user.UserRepository;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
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
 * NCustoms(엔컴) 수출 신고 연동 서비스 — nCUSTOMS MySQL DB 조회·임시저장.
 *
 * <ul>
 *   <li>ddeal: 거래처(화주) 마스터</li>
 *   <li>dexpo: 수출신고 임시저장 헤더 (Expo_key 자동 증가, Expo_jechlno 제출번호)</li>
 *   <li>dexpolan: 란(물품) — 헤더당 1..N 행</li>
 *   <li>dexpocont: 컨테이너 번호</li>
 * </ul>
 *
 * <p>한 건의 헤더·란·컨테이너와 제출번호 채번은 한 커넥션의 한 트랜잭션에서 처리되어,
 * 실패 시 모두 롤백된다. {@code ncustoms.datasource.enabled=true} 일 때만 활성화된다.</p>
 */
@Slf4j
@Service
@ConditionalOnProperty(prefix = "ncustoms.datasource", name = "enabled", havingValue = "true")
public class NcustomsExportService {

    /**
     * YMD gives the declaration date and, through characters 2 to 4, the two-digit year used in
     * submission numbers. YMD_HMS stamps AddDtTime and EditDtTime.
     */
    private static final DateTimeFormatter YMD = DateTimeFormatter.ofPattern("yyyyMMdd");
    private static final DateTimeFormatter YMD_HMS = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

    private final DataSource ncustomsDataSource;
    private final NcustomsProfileProperties profile;
    private final UserRepository userRepository;

    /**
     * The qualifier selects the nCUSTOMS data source bean instead of the primary one.
     */
    public NcustomsExportService(@Qualifier("ncustomsDataSource") DataSource ncustomsDataSource,
                                 NcustomsProfileProperties profile,
                                 UserRepository userRepository) {
        this.ncustomsDataSource = ncustomsDataSource;
        this.profile = profile;
        this.userRepository = userRepository;
    }

    /** DB 커넥션을 열 수 있으면 true. */
    public boolean isConnected() {
        // Borrows a connection straight from the data source without open(), so no charset is set.
        // isValid waits up to 5 seconds, and any SQL failure is reported as false instead of
        // thrown.
        try (Connection conn = ncustomsDataSource.getConnection()) {
            return conn.isValid(5);
        } catch (SQLException e) {
            log.warn("[NCustoms] DB 연결 실패: {}", e.getMessage());
            return false;
        }
    }

    /** 신고인부호(ncustoms.profile) + 임시저장 테이블의 작성자 목록(많이 쓴 순). */
    public NcustomsProfileOptionsResponse getProfileOptions() {
        List<NcustomsProfileOptionsResponse.UserCodeOption> userCodes = new ArrayList<>();
        // trim turns a null configured code into the empty string, in which case no user-code
        // option is offered.
        String userCode = trim(profile.getUserCode());
        if (!userCode.isEmpty()) {
            userCodes.add(new NcustomsProfileOptionsResponse.UserCodeOption(userCode, userCode));
        }
        List<NcustomsProfileOptionsResponse.WriterOption> writers = new ArrayList<>();
        // Groups drafts by writer id, ignoring null or all-space ids, and keeps the 50 most
        // frequent. MAX picks one name per id when the stored names differ.
        String sql = """
            SELECT Expo_writer_id, MAX(Expo_writer_name) AS writer_name, COUNT(*) AS cnt
            FROM dexpo
            WHERE Expo_writer_id IS NOT NULL AND TRIM(Expo_writer_id) <> ''
            GROUP BY Expo_writer_id
            ORDER BY cnt DESC
            LIMIT 50
            """;
        try (Connection conn = open();
             PreparedStatement ps = conn.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                String id = trim(rs.getString(1));
                String name = trim(rs.getString(2));
                // A writer with no stored name is labelled with its id.
                writers.add(new NcustomsProfileOptionsResponse.WriterOption(id, name.isEmpty() ? id : name));
            }
        } catch (SQLException e) {
            log.error("[NCustoms] failed to load profile options", e);
            throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR,
                    "failed to load ncustoms profile options");
        }
        return new NcustomsProfileOptionsResponse(userCodes, writers);
    }

    /** 거래처 목록 (ddeal). 접두어 공백/00 은 코드 필터 없음, keyword 는 상호·대표자명 부분 일치. */
    public List<NcustomsShipperResponse> getShippers(String codePrefix, String keyword, Integer limit) {
        // Clamps the row limit to 1..500, with 100 as the default. For example, 0 becomes 1, 800
        // becomes 500 and null becomes 100.
        int safeLimit = limit == null ? 100 : Math.max(1, Math.min(limit, 500));
        StringBuilder sql = new StringBuilder("""
            SELECT Deal_code, Deal_saupgbn, Deal_saup, Deal_sangho, Deal_name, Deal_post, Deal_juso, Deal_juso2,
                   Deal_tel, Deal_fax, Deal_tong, RoadNm_cd, Buld_mng_no, AddDtTime, EditDtTime
            FROM ddeal
            WHERE 1=1
            """);
        List<Object> params = new ArrayList<>();
        // A prefix of "00" is treated like no prefix. A prefix of "12" becomes the pattern 12%.
        if (codePrefix != null && !codePrefix.isBlank() && !"00".equals(codePrefix.trim())) {
            sql.append(" AND Deal_code LIKE ? ");
            params.add(codePrefix.trim() + "%");
        }
        if (keyword != null && !keyword.isBlank()) {
            sql.append(" AND (Deal_sangho LIKE ? OR Deal_name LIKE ?) ");
            // One pattern binds both placeholders, so a keyword matches when either the company
            // name or the representative name contains it.
            String k = "%" + keyword.trim() + "%";
            params.add(k);
            params.add(k);
        }
        // LIMIT is also bound as a parameter, so the order of params must match the order in which
        // placeholders were appended.
        sql.append(" ORDER BY Deal_sangho LIMIT ?");
        params.add(safeLimit);

        List<NcustomsShipperResponse> out = new ArrayList<>();
        try (Connection conn = open();
             PreparedStatement ps = conn.prepareStatement(sql.toString())) {
            // Binds in the order the values were added: prefix, keyword twice, then limit. Any
            // filter that was not added is skipped.
            for (int i = 0; i < params.size(); i++) ps.setObject(i + 1, params.get(i));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // Every column goes through trim, so null database values come back as empty
                    // strings.
                    out.add(NcustomsShipperResponse.builder()
                            .dealCode(trim(rs.getString("Deal_code")))
                            .dealSaupgbn(trim(rs.getString("Deal_saupgbn")))
                            .dealSaup(trim(rs.getString("Deal_saup")))
                            .dealSangho(trim(rs.getString("Deal_sangho")))
                            .dealName(trim(rs.getString("Deal_name")))
                            .dealPost(trim(rs.getString("Deal_post")))
                            .dealJuso(trim(rs.getString("Deal_juso")))
                            .dealJuso2(trim(rs.getString("Deal_juso2")))
                            .dealTel(trim(rs.getString("Deal_tel")))
                            .dealFax(trim(rs.getString("Deal_fax")))
                            .dealTong(trim(rs.getString("Deal_tong")))
                            .roadNmCd(trim(rs.getString("RoadNm_cd")))
                            .buldMngNo(trim(rs.getString("Buld_mng_no")))
                            .addDtTime(trim(rs.getString("AddDtTime")))
                            .editDtTime(trim(rs.getString("EditDtTime")))
                            .build());
                }
            }
        } catch (SQLException e) {
            log.error("[NCustoms] failed to get shippers", e);
            throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR, "failed to load shippers");
        }
        return out;
    }

    /** 장치장(djangchi) 우편번호 — 중복·공백 제외. */
    public List<String> getPostCodes() {
        // DISTINCT applies to the trimmed value, so codes that differ only by surrounding spaces
        // appear once, sorted ascending.
        String sql = """
            SELECT DISTINCT TRIM(jangchi_post) AS post
            FROM djangchi
            WHERE jangchi_post IS NOT NULL AND TRIM(jangchi_post) <> ''
            ORDER BY post
            """;
        List<String> out = new ArrayList<>();
        try (Connection conn = open();
             PreparedStatement ps = conn.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) out.add(rs.getString(1));
        } catch (SQLException e) {
            log.error("[NCustoms] failed to get post codes", e);
            throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR, "failed to load post codes");
        }
        return out;
    }

    /** 화면 입력값으로 수출신고(헤더 + 란 1개 + 컨테이너) 임시저장. */
    public NcustomsContainerTempSaveResponse createTempSaveWithContainer(
            CreateNcustomsContainerTempSaveRequest req, Long actorUserId, String actorLoginId) {
        // Only a null request is rejected here; blank fields get defaults below.
        if (req == null) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "요청값이 null입니다.");
        }
        // 작성자: 사용자 이름(trim) → 로그인 id → 고정 id (레디와 같은 규칙)
        String writer = ReadyExportService.resolveRegId(userRepository, actorUserId, actorLoginId);
        // Used as the declaration date when the request gives none. It follows the server's
        // default time zone.
        String today = LocalDate.now().format(YMD);

        // The insertion order of this map becomes the column order of the INSERT, and each key is
        // a literal dexpo column name.
        Map<String, Object> h = new LinkedHashMap<>();
        h.put("Expo_usercode", trim(profile.getUserCode()));
        h.put("Expo_writer_id", writer);
        h.put("Expo_writer_name", writer);
        // Customs office and section fall back first to the configured profile value, then to the
        // empty string. nz also treats all-space input as missing.
        h.put("Expo_segwan", nz(req.getSegwan(), nz(profile.getSegwan(), "")));
        h.put("Expo_gwa", nz(req.getGwa(), nz(profile.getGwa(), "")));
        h.put("Expo_singo_gbn", nz(req.getSingoGbn(), "H"));
        h.put("Expo_singo_date", nz(req.getSingoDate(), today));
        h.put("Expo_suchulja_gbn", nz(req.getSuchuljaGbn(), "C"));
        // effectiveSuchuljaCode falls back to the consignor code when the exporter kind is C. A
        // result that is still blank is stored as the empty string.
        h.put("Expo_suchulja_code", nz(req.effectiveSuchuljaCode(), ""));
        // Fields without nz are copied as given, with no default.
        h.put("Expo_suchulja_sangho", req.getSuchuljaSangho());
        h.put("Expo_trust_code", req.getTrustCode());
        h.put("Expo_trust_sangho", req.getTrustSangho());
        h.put("Expo_trust_tong", req.getTrustTong());
        h.put("Expo_trust_saup", req.getTrustSaup());
        h.put("Expo_whaju_code", req.getWhajuCode());
        h.put("Expo_whaju_sangho", req.getWhajuSangho());
        h.put("Expo_whaju_tong", req.getWhajuTong());
        h.put("Expo_whaju_saup", req.getWhajuSaup());
        h.put("Expo_gumaeja_code", req.getGumaejaCode());
        h.put("Expo_gumaeja_sangho", req.getGumaejaSangho());
        h.put("Expo_trade_type", nz(req.getTradeType(), "11"));
        h.put("Expo_event_type", nz(req.getEventType(), "A"));
        h.put("Expo_gyelje", nz(req.getPaymentMethod(), "TT"));
        h.put("Expo_mokjuk", req.getMokjukCode());
        h.put("Expo_hanggu", req.getHangguCode());
        h.put("Expo_unsong", nz(req.getUnsongType(), "40"));
        h.put("Expo_indojo", nz(req.getIndojo(), "FOB"));
        h.put("Expo_currency", nz(req.getCurrency(), "USD"));
        h.put("Expo_amount", req.getGyeljeInput());
        h.put("Expo_usd_exch", req.getUsdExch());
        h.put("Expo_freight", req.getFreight());
        h.put("Expo_insurance", req.getInsurance());
        h.put("Expo_total_weight", req.getTotalWeight());
        h.put("Expo_weight_unit", nz(req.getWeightUnit(), "KG"));
        h.put("Expo_package_count", req.getPackageCount());
        h.put("Expo_package_unit", nz(req.getPackageUnit(), "OU"));
        h.put("Expo_banip_no", req.getBanipNo());
        h.put("Expo_post_code", req.getPostCode());
        h.put("Expo_location_addr", req.getLocationAddr());
        h.put("Expo_iv_no", req.getIvNo());

        Map<String, Object> lan = new LinkedHashMap<>();
        lan.put("Lan_hs", req.getHsCode());
        lan.put("Lan_item_name", nz(req.getItemNameLine1(), req.getItemName()));
        lan.put("Lan_item_name2", req.getItemName());
        lan.put("Lan_item_name3", req.getItemNameLine3());
        lan.put("Lan_qty", req.getQty());
        // The single item line repeats the header's payment amount and total weight, because this
        // path writes exactly one line.
        lan.put("Lan_amount", req.getGyeljeInput());
        lan.put("Lan_weight", req.getTotalWeight());
        lan.put("Lan_origin", nz(req.getOriginCountry(), "KR"));

        try {
            // Passing the container number lets saveDeclaration add a dexpocont row. That row is
            // skipped when the number is null or blank.
            Saved saved = saveDeclaration(h, List.of(lan), req.getContainerNo());
            log.info("[NCustoms] 임시저장 OK writer={}, Expo_key={}, 제출번호={}", writer, saved.key(), saved.jechlNo());
            // A null container number is reported as the empty string. Any other value is echoed
            // back as received.
            return NcustomsContainerTempSaveResponse.builder()
                    .expoKey(String.valueOf(saved.key()))
                    .expoJechlNo(saved.jechlNo())
                    .containerNo(req.getContainerNo() == null ? "" : req.getContainerNo())
                    .addDtTime(saved.addDtTime())
                    .build();
        } catch (SQLException | RuntimeException e) {
            // Runtime errors are wrapped too, so the caller sees 500 with the underlying message.
            // These include a non-numeric suffix in the last submission number.
            log.error("[NCustoms] 임시저장 INSERT 실패", e);
            throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR,
                    "엔컴 임시저장 실패: " + e.getMessage());
        }
    }

    /** 수신 case 임시저장 — 헤더는 payload 와 ncustoms.profile, 란은 cargo 마다 1행, caseNo 는 헤더에 보관. */
    public void tempSave(NcustomsCasePayload payload, String caseNo) {
        // Header values come straight from the payload and profile, with no defaults except the
        // fixed kind codes H and C. Writer identity comes from the profile rather than from a
        // user.
        Map<String, Object> h = new LinkedHashMap<>();
        h.put("Expo_usercode", trim(profile.getUserCode()));
        h.put("Expo_writer_id", profile.getWriterId());
        h.put("Expo_writer_name", profile.getWriterName());
        h.put("Expo_segwan", profile.getSegwan());
        h.put("Expo_gwa", profile.getGwa());
        h.put("Expo_singo_gbn", "H");
        h.put("Expo_singo_date", LocalDate.now().format(YMD));
        h.put("Expo_suchulja_gbn", "C");
        h.put("Expo_suchulja_sangho", payload.exporterCompanyName());
        h.put("Expo_suchulja_saup", payload.exporterBusinessNumber());
        h.put("Expo_arrival_port", payload.arrivalPort());
        h.put("Expo_hanggu", payload.departurePorts());
        h.put("Expo_unsong", payload.shipType());
        h.put("Expo_amount", payload.totalAmount());
        h.put("Expo_gyelje", payload.paymentMethod());
        h.put("Expo_banip_no", payload.warehouseCode());
        h.put("Expo_location_addr", payload.cargoLocation());
        h.put("Expo_lashing", payload.lashing());
        h.put("Expo_remark", payload.remark());
        h.put("Expo_indojo", payload.terms());
        h.put("Expo_currency", payload.currency());
        h.put("Expo_freight", payload.freight());
        h.put("Expo_insurance", payload.insurance());
        h.put("Expo_other_cost", payload.otherCost());
        h.put("Expo_bl_no", payload.blNumber());
        h.put("Expo_case_no", caseNo);

        List<Map<String, Object>> lans = new ArrayList<>();
        // A null cargo list yields a header with no item lines.
        if (payload.cargos() != null) {
            for (NcustomsCasePayload.Cargo c : payload.cargos()) {
                Map<String, Object> lan = new LinkedHashMap<>();
                // Only Boolean.TRUE maps to Y; false and null both map to N.
                lan.put("Lan_parts", Boolean.TRUE.equals(c.isParts()) ? "Y" : "N");
                lan.put("Lan_hs", c.hsCode());
                lan.put("Lan_item_name", c.itemName());
                lan.put("Lan_qty", c.quantity());
                lan.put("Lan_unit", c.unit());
                lan.put("Lan_price", c.unitPrice());
                lan.put("Lan_amount", c.totalPrice());
                lan.put("Lan_weight", c.weight());
                lan.put("Lan_origin", c.originCountry());
                lan.put("Lan_vin", c.vin());
                lan.put("Lan_plate_no", c.plateNo());
                lan.put("Lan_make", c.make());
                lan.put("Lan_model", c.model());
                lan.put("Lan_year", c.year());
                lan.put("Lan_color", c.color());
                lan.put("Lan_displacement", c.displacement());
                lan.put("Lan_fuel", c.fuelType());
                lans.add(lan);
            }
        }
        try {
            // No container row is written on this path.
            Saved saved = saveDeclaration(h, lans, null);
            log.info("[NCustoms] 수신 case 임시저장 OK caseNo={}, Expo_key={}, 제출번호={}, 란={}",
                    caseNo, saved.key(), saved.jechlNo(), lans.size());
        } catch (SQLException e) {
            // Failures surface as IllegalStateException with the SQLException kept as its cause,
            // not as an HTTP status. Runtime errors propagate unwrapped.
            throw new IllegalStateException("엔컴 임시저장 실패 caseNo=" + caseNo + ": " + e.getMessage(), e);
        }
    }

    // ============================================================
    // 저장 (한 트랜잭션)
    // ============================================================

    private record Saved(long key, String jechlNo, String addDtTime) {}

    /**
     * Writes one declaration on its own connection. The submission number, header, numbered item
     * lines and optional container either commit together or roll back together.
     */
    private Saved saveDeclaration(Map<String, Object> header, List<Map<String, Object>> lans, String containerNo)
            throws SQLException {
        // One timestamp is taken before the transaction. It is used for both AddDtTime and
        // EditDtTime and is returned to the caller.
        String now = LocalDateTime.now().format(YMD_HMS);
        try (Connection conn = open()) {
            // open() leaves autocommit on, so it is switched off here. Try-with-resources closes
            // the connection after commit or rollback.
            conn.setAutoCommit(false);
            try {
                // substring(2, 4) of the yyyyMMdd string keeps only the two year digits after the
                // century.
                String jechlNo = allocateJechlNo(conn, trim(profile.getUserCode()), LocalDate.now().format(YMD).substring(2, 4));
                // Copies the header so the caller's map stays unchanged when the generated columns
                // are added.
                Map<String, Object> row = new LinkedHashMap<>(header);
                row.put("Expo_jechlno", jechlNo);
                row.put("AddDtTime", now);
                row.put("EditDtTime", now);
                // Only the header insert asks for the generated key. That key then links each item
                // line and the container to the header.
                long key = insert(conn, "dexpo", row, true);
                for (int i = 0; i < lans.size(); i++) {
                    Map<String, Object> lan = new LinkedHashMap<>(lans.get(i));
                    lan.put("Expo_key", key);
                    // Item lines are numbered from 1 in list order.
                    lan.put("Lan_no", i + 1);
                    insert(conn, "dexpolan", lan, false);
                }
                if (containerNo != null && !containerNo.isBlank()) {
                    Map<String, Object> cont = new LinkedHashMap<>();
                    cont.put("Expo_key", key);
                    // Cont_seq is fixed at 1 because at most one container is written.
                    cont.put("Cont_seq", 1);
                    cont.put("Cont_no", containerNo.trim());
                    insert(conn, "dexpocont", cont, false);
                }
                conn.commit();
                return new Saved(key, jechlNo, now);
            } catch (SQLException | RuntimeException e) {
                // Any SQL or runtime failure undoes every insert, including the header row that
                // carries the new submission number, before the exception is rethrown.
                conn.rollback();
                throw e;
            }
        }
    }

    /**
     * 제출번호 = 신고인부호 + 연도 2자리 + 6자리 순번. 같은 부호·연도의 가장 큰 순번 + 1 을
     * 호출자의 트랜잭션 안에서 잠금(FOR UPDATE)으로 읽는다.
     */
    private String allocateJechlNo(Connection conn, String userCode, String year) throws SQLException {
        // Example: user code AB and year 25 give prefix AB25. If the highest matching number is
        // AB25000041, the next is AB25000042; with no match the next is AB25000001.
        String prefix = userCode + year;
        // The length filter keeps only numbers with exactly six characters after the prefix, so
        // the parse below always reads a six-character suffix.
        String sql = "SELECT Expo_jechlno FROM dexpo WHERE Expo_jechlno LIKE ? AND CHAR_LENGTH(Expo_jechlno) = ? "
                   + "ORDER BY Expo_jechlno DESC LIMIT 1 FOR UPDATE";
        int next = 1;
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, prefix + "%");
            // The prefix length plus 6 is the required total length of a submission number.
            ps.setInt(2, prefix.length() + 6);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    // A non-digit suffix throws NumberFormatException, which the caller's catch
                    // rolls back.
                    next = Integer.parseInt(rs.getString(1).substring(prefix.length())) + 1;
                }
            }
        }
        // %06d left-pads with zeros, so 42 becomes 000042.
        return String.format("%s%06d", prefix, next);
    }

    /** 컬럼명은 이 클래스의 상수뿐이며, 값은 모두 파라미터로 바인딩한다. */
    private long insert(Connection conn, String table, Map<String, Object> row, boolean generatedKey)
            throws SQLException {
        // Builds one placeholder per map entry. A map's keySet and values iterate in the same
        // order, so the n-th column gets the n-th value.
        String sql = "INSERT INTO " + table + " (" + String.join(", ", row.keySet()) + ") VALUES ("
                + String.join(", ", Collections.nCopies(row.size(), "?")) + ")";
        try (PreparedStatement ps = generatedKey
                ? conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)
                : conn.prepareStatement(sql)) {
            int i = 1;
            for (Object v : row.values()) ps.setObject(i++, v);
            ps.executeUpdate();
            // Tables without a generated key return 0, which the callers ignore.
            if (!generatedKey) return 0L;
            try (ResultSet keys = ps.getGeneratedKeys()) {
                // Only the first generated key is read. An insert that yields none is treated as a
                // failure.
                if (keys.next()) return keys.getLong(1);
                throw new SQLException(table + " Expo_key(AUTO_INCREMENT) 받기 실패");
            }
        }
    }

    // ============================================================
    // 헬퍼
    // ============================================================

    /** nCUSTOMS 는 EUC-KR — 마스터 조회와 같이 세션 문자셋을 맞춘다. */
    private Connection open() throws SQLException {
        // Autocommit is forced on so that read paths run each statement on its own;
        // saveDeclaration switches it off afterwards. If session setup fails, the connection is
        // closed before the exception is rethrown.
        Connection conn = ncustomsDataSource.getConnection();
        try (Statement init = conn.createStatement()) {
            conn.setAutoCommit(true);
            init.execute("SET NAMES euckr");
        } catch (SQLException e) {
            conn.close();
            throw e;
        }
        return conn;
    }

    /**
     * Maps null to the empty string and strips surrounding spaces.
     */
    private static String trim(String s) { return s == null ? "" : s.trim(); }
    /**
     * Returns the default for null or all-space input, and otherwise keeps the value untrimmed.
     */
    private static String nz(String s, String def) { return (s == null || s.isBlank()) ? def : s; }
}
