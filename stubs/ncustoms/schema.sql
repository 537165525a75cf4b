-- Stand-in schema for NCUSTOMS's MySQL database, made from what ccustoms reads and writes
-- (NcustomsMasterService, NcustomsExportService). Not NCUSTOMS's real schema: only the tables and
-- columns the program uses. Text is EUC-KR, as the program's `SET NAMES euckr` expects.
-- Loaded by start-mariadb.sh (mariadb -uroot < schema.sql); safe to load again, existing rows stay.

CREATE DATABASE IF NOT EXISTS ncustoms DEFAULT CHARACTER SET euckr;
USE ncustoms;

-- ── 마스터 (NcustomsMasterService, 조회 전용) ───────────────────────────
CREATE TABLE IF NOT EXISTS bcountry (Country_code VARCHAR(2),  Country_name   VARCHAR(100));
CREATE TABLE IF NOT EXISTS bport    (Port_code    VARCHAR(5),  Port_name      VARCHAR(100));
CREATE TABLE IF NOT EXISTS bgyelje  (Gyelje_code  VARCHAR(2),  Gyelje_content VARCHAR(100));
CREATE TABLE IF NOT EXISTS bindojo  (Indojo_code  VARCHAR(3));
CREATE TABLE IF NOT EXISTS bunsong  (Unsong_code  VARCHAR(2),  Unsong_content VARCHAR(100));
CREATE TABLE IF NOT EXISTS bdanwi   (code         VARCHAR(3),  text           VARCHAR(100));
CREATE TABLE IF NOT EXISTS bbose    (Code         VARCHAR(10), Text           VARCHAR(100));
CREATE TABLE IF NOT EXISTS bexjong  (Exjong_code  VARCHAR(2),  Exjong_content VARCHAR(100));
-- 장치장
CREATE TABLE IF NOT EXISTS djangchi (
    Jangchi_code  VARCHAR(10),
    Jangchi_name  VARCHAR(100),
    jangchi_post  VARCHAR(10),
    Jangchi_juso  VARCHAR(200),
    Jangchi_juso2 VARCHAR(200)
);

-- ── 거래처(화주) ────────────────────────────────────────────────────────
CREATE TABLE IF NOT EXISTS ddeal (
    Deal_code    VARCHAR(10) NOT NULL PRIMARY KEY,
    Deal_saupgbn VARCHAR(1),
    Deal_saup    VARCHAR(13),
    Deal_sangho  VARCHAR(100),
    Deal_name    VARCHAR(50),
    Deal_post    VARCHAR(10),
    Deal_juso    VARCHAR(200),
    Deal_juso2   VARCHAR(200),
    Deal_tel     VARCHAR(20),
    Deal_fax     VARCHAR(20),
    Deal_tong    VARCHAR(15),
    RoadNm_cd    VARCHAR(12),
    Buld_mng_no  VARCHAR(25),
    AddDtTime    CHAR(14),
    EditDtTime   CHAR(14)
);

-- ── 수출신고 임시저장: 헤더 / 란 / 컨테이너 ─────────────────────────────
CREATE TABLE IF NOT EXISTS dexpo (
    Expo_key             BIGINT AUTO_INCREMENT PRIMARY KEY,
    Expo_jechlno         VARCHAR(20) NOT NULL UNIQUE,   -- 제출번호: 신고인부호 + 연도 2자리 + 순번 6자리
    Expo_case_no         VARCHAR(50),                   -- 수신 case 번호
    Expo_usercode        VARCHAR(10),
    Expo_writer_id       VARCHAR(50),
    Expo_writer_name     VARCHAR(50),
    Expo_segwan          VARCHAR(3),
    Expo_gwa             VARCHAR(2),
    Expo_singo_gbn       VARCHAR(1),
    Expo_singo_date      CHAR(8),
    Expo_suchulja_gbn    VARCHAR(1),
    Expo_suchulja_code   VARCHAR(10),
    Expo_suchulja_sangho VARCHAR(100),
    Expo_suchulja_saup   VARCHAR(13),
    Expo_trust_code      VARCHAR(10),
    Expo_trust_sangho    VARCHAR(100),
    Expo_trust_tong      VARCHAR(15),
    Expo_trust_saup      VARCHAR(13),
    Expo_whaju_code      VARCHAR(10),
    Expo_whaju_sangho    VARCHAR(100),
    Expo_whaju_tong      VARCHAR(15),
    Expo_whaju_saup      VARCHAR(13),
    Expo_gumaeja_code    VARCHAR(10),
    Expo_gumaeja_sangho  VARCHAR(100),
    Expo_trade_type      VARCHAR(2),
    Expo_event_type      VARCHAR(1),
    Expo_gyelje          VARCHAR(10),
    Expo_mokjuk          VARCHAR(20),
    Expo_hanggu          VARCHAR(50),
    Expo_arrival_port    VARCHAR(50),
    Expo_unsong          VARCHAR(20),
    Expo_indojo          VARCHAR(10),
    Expo_currency        VARCHAR(3),
    Expo_amount          DECIMAL(18,2),
    Expo_usd_exch        DECIMAL(12,4),
    Expo_freight         DECIMAL(18,2),
    Expo_insurance       DECIMAL(18,2),
    Expo_other_cost      DECIMAL(18,2),
    Expo_total_weight    DECIMAL(16,3),
    Expo_weight_unit     VARCHAR(3),
    Expo_package_count   DECIMAL(10,0),
    Expo_package_unit    VARCHAR(2),
    Expo_banip_no        VARCHAR(20),
    Expo_post_code       VARCHAR(10),
    Expo_location_addr   VARCHAR(200),
    Expo_lashing         VARCHAR(100),
    Expo_remark          VARCHAR(500),
    Expo_bl_no           VARCHAR(35),
    Expo_iv_no           VARCHAR(35),
    AddDtTime            CHAR(14),
    EditDtTime           CHAR(14)
);

CREATE TABLE IF NOT EXISTS dexpolan (
    Expo_key         BIGINT NOT NULL,
    Lan_no           INT NOT NULL,
    Lan_parts        VARCHAR(1),
    Lan_hs           VARCHAR(10),
    Lan_item_name    VARCHAR(100),
    Lan_item_name2   VARCHAR(100),
    Lan_item_name3   VARCHAR(100),
    Lan_qty          DECIMAL(16,3),
    Lan_unit         VARCHAR(10),
    Lan_price        DECIMAL(18,2),
    Lan_amount       DECIMAL(18,2),
    Lan_weight       DECIMAL(16,3),
    Lan_origin       VARCHAR(20),
    Lan_vin          VARCHAR(17),
    Lan_plate_no     VARCHAR(20),
    Lan_make         VARCHAR(50),
    Lan_model        VARCHAR(50),
    Lan_year         INT,
    Lan_color        VARCHAR(30),
    Lan_displacement INT,
    Lan_fuel         VARCHAR(20),
    PRIMARY KEY (Expo_key, Lan_no),
    FOREIGN KEY (Expo_key) REFERENCES dexpo (Expo_key)
);

CREATE TABLE IF NOT EXISTS dexpocont (
    Expo_key BIGINT NOT NULL,
    Cont_seq INT NOT NULL,
    Cont_no  VARCHAR(20) NOT NULL,
    PRIMARY KEY (Expo_key, Cont_seq),
    FOREIGN KEY (Expo_key) REFERENCES dexpo (Expo_key)
);
