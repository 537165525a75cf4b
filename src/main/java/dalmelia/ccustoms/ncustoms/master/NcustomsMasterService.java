/*
 * Reads code tables from the nCUSTOMS MySQL database through the ncustomsDataSource bean and turns
 * each table into a list of code/name options. Each public list method hands its SQL and a Korean
 * label to fetch, which opens a fresh connection, switches it to EUC-KR, runs the query and maps
 * column 1 to code and column 2 to name. getWarehousesDetailed repeats that flow with five columns
 * to build addresses. Only SELECT statements are run. Blank codes are dropped, blank names fall
 * back to the code, and any SQLException is logged and rethrown as an HTTP 500.
 */
package dalmelia.ccustoms.ncustoms.master;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.server.ResponseStatusException;

/**
 * nCUSTOMS MySQL 마스터 테이블 조회 서비스.
 * SELECT 전용 - nCUSTOMS 데이터 변경 없음.
 */
@Slf4j
@Service
@ConditionalOnProperty(prefix = "ncustoms.datasource", name = "enabled", havingValue = "true")
public class NcustomsMasterService {

    /**
     * Each call takes its own connection from this DataSource and closes it at the end of the
     * call, so calls share no connection.
     */
    private final DataSource ncustomsDataSource;

    public NcustomsMasterService(@Qualifier("ncustomsDataSource") DataSource ncustomsDataSource) {
        this.ncustomsDataSource = ncustomsDataSource;
    }

    /** 국가 목록 (Country_code → code, Country_name → name) */
    public List<MasterCodeOption> getCountries() {
        return fetch(
                "SELECT Country_code, Country_name FROM bcountry WHERE Country_code IS NOT NULL ORDER BY Country_code",
                "국가");
    }

    /** 항구 목록 (Port_code → code, Port_name → name) */
    public List<MasterCodeOption> getPorts() {
        return fetch(
                "SELECT Port_code, Port_name FROM bport WHERE Port_code IS NOT NULL ORDER BY Port_code",
                "항구");
    }

    /** 결제방법 목록 (Gyelje_code → code, Gyelje_content → name) */
    public List<MasterCodeOption> getPaymentMethods() {
        return fetch(
                "SELECT Gyelje_code, Gyelje_content FROM bgyelje WHERE Gyelje_code IS NOT NULL ORDER BY Gyelje_code",
                "결제방법");
    }

    /** 인도조건 목록 (Indojo_code → code, Indojo_code → name) */
    public List<MasterCodeOption> getIncoterms() {
        // Selects Indojo_code twice, so each option's name equals its code.
        return fetch(
                "SELECT Indojo_code, Indojo_code FROM bindojo WHERE Indojo_code IS NOT NULL ORDER BY Indojo_code",
                "인도조건");
    }

    /** 운송수단 목록 (Unsong_code → code, Unsong_content → name) */
    public List<MasterCodeOption> getTransportTypes() {
        return fetch(
                "SELECT Unsong_code, Unsong_content FROM bunsong WHERE Unsong_code IS NOT NULL ORDER BY Unsong_code",
                "운송수단");
    }

    /** 단위 목록 (code → code, text → name) */
    public List<MasterCodeOption> getUnits() {
        return fetch(
                "SELECT code, text FROM bdanwi WHERE code IS NOT NULL ORDER BY code",
                "단위");
    }

    /** 보세구역 목록 (Code → code, Text → name) */
    public List<MasterCodeOption> getBondedAreas() {
        return fetch(
                "SELECT Code, Text FROM bbose WHERE Code IS NOT NULL ORDER BY Code",
                "보세구역");
    }

    /** 수출종류 목록 (Exjong_code → code, Exjong_content → name) */
    public List<MasterCodeOption> getExportTypes() {
        return fetch(
                "SELECT Exjong_code, Exjong_content FROM bexjong WHERE Exjong_code IS NOT NULL ORDER BY Exjong_code",
                "수출종류");
    }

    /** 장치장 목록 (Jangchi_code → code, Jangchi_code + Jangchi_name → name) */
    public List<MasterCodeOption> getWarehouses() {
        // COALESCE keeps CONCAT from yielding NULL when the name is missing; for example, code A1
        // with no name gives "A1 ", which trim turns into "A1".
        return fetch(
                "SELECT Jangchi_code, CONCAT(Jangchi_code, ' ', COALESCE(Jangchi_name,'')) FROM djangchi WHERE Jangchi_code IS NOT NULL ORDER BY Jangchi_code",
                "장치장");
    }

    /**
     * 장치장 상세 목록 조회 (nCUSTOMS djangchi 테이블, 변경 없음).
     * 코드 + 이름 + 주소를 반환.
     */
    public List<WarehouseOption> getWarehousesDetailed() {
        List<WarehouseOption> options = new ArrayList<>();
        String sql = "SELECT Jangchi_code, Jangchi_name, jangchi_post, Jangchi_juso, Jangchi_juso2 " +
                     "FROM djangchi WHERE Jangchi_code IS NOT NULL ORDER BY Jangchi_code";
        try (Connection conn = ncustomsDataSource.getConnection()) {
            // Forces auto-commit so these reads leave no transaction open on the connection.
            conn.setAutoCommit(true);
            try (Statement init = conn.createStatement()) {
                // Sets the session's client character set to EUC-KR on this connection before the
                // query, so Korean text columns are exchanged in that encoding.
                init.execute("SET NAMES euckr");
            }
            try (PreparedStatement ps = conn.prepareStatement(sql);
                 ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String code = trim(rs.getString(1));
                    // The SQL only removes NULL codes; this check also skips codes that are empty
                    // or all whitespace.
                    if (code.isEmpty()) continue;
                    String name = trim(rs.getString(2));
                    String post = trim(rs.getString(3));
                    String juso = trim(rs.getString(4));
                    String juso2 = trim(rs.getString(5));
                    // Joins the trimmed parts with single spaces and leaves out empty ones. For
                    // example, post 12345, juso Seoul and empty juso2 give "12345 Seoul". Empty
                    // post, empty juso and juso2 B give " B", which is trimmed to "B".
                    String address = (post.isEmpty() ? "" : (post + " ")) + (juso + (juso2.isEmpty() ? "" : (" " + juso2))).trim();
                    // The outer trim covers a postcode with no street parts, where "12345 "
                    // becomes "12345"; a blank name falls back to the code.
                    options.add(new WarehouseOption(code, name.isEmpty() ? code : name, address.trim()));
                }
            }
        } catch (SQLException e) {
            log.error("[NcustomsMaster] failed to load warehouses detailed", e);
            throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR, "장치장 상세 마스터 조회 실패");
        }
        return options;
    }

    /**
     * Shared by every list method: column 1 becomes the code and column 2 the name. Rows stay in
     * the SQL's ORDER BY order, and an empty result gives an empty list.
     */
    private List<MasterCodeOption> fetch(String sql, String label) {
        List<MasterCodeOption> options = new ArrayList<>();
        try (Connection conn = ncustomsDataSource.getConnection()) {
            conn.setAutoCommit(true);
            try (Statement init = conn.createStatement()) {
                init.execute("SET NAMES euckr");
            }
            try (PreparedStatement ps = conn.prepareStatement(sql);
                 ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String code = trim(rs.getString(1));
                    if (code.isEmpty()) continue;
                    String name = trim(rs.getString(2));
                    options.add(new MasterCodeOption(code, name.isEmpty() ? code : name));
                }
            }
        } catch (SQLException e) {
            log.error("[NcustomsMaster] failed to load {}", label, e);
            // The label names the table in both the log line and the 500 message; for example, 국가
            // gives "국가 마스터 조회 실패".
            throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR, label + " 마스터 조회 실패");
        }
        return options;
    }

    /**
     * Maps null to the empty string so callers can test isEmpty without null checks.
     */
    private String trim(String s) {
        return s == null ? "" : s.trim();
    }
}
