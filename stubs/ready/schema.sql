-- Stand-in for READY's SQL Server database (the tables ReadyExportService reads and writes),
-- made from what the program reads/writes, for H2 in MSSQLServer mode. It is not READY's real
-- schema: only the columns the program touches, with plausible SQL Server types.
-- Every statement is CREATE TABLE IF NOT EXISTS, so H2 can run it at every connection:
--   --ready.datasource.enabled=true --ready.datasource.driver-class-name=org.h2.Driver
--   --ready.datasource.username=sa
--   --ready.datasource.url="jdbc:h2:file:./data/ready-stub/ready;MODE=MSSQLServer;AUTO_SERVER=TRUE;INIT=RUNSCRIPT FROM '<project>/stubs/ready/schema.sql'"
-- Rows go in by hand with H2's Shell while the program runs (AUTO_SERVER), see README.

-- 수출신고 머리 (insertA1, allocateAndAssignRptNo, augmentCodeNames, profile options)
CREATE TABLE IF NOT EXISTS CUSDEC830A1 (
    SN              BIGINT IDENTITY(1,1) PRIMARY KEY,
    MEMBER_ID       VARCHAR(20),
    DIVISION_ID     VARCHAR(20),
    REG_ID          NVARCHAR(50),
    REG_DATE        DATETIME,
    MOD_ID          NVARCHAR(50),
    MOD_DATE        DATETIME,
    Rpt_No          VARCHAR(14),
    Rpt_Seq         VARCHAR(2),
    USER_MEMO       NVARCHAR(200),
    Rpt_Day         VARCHAR(8),
    Rpt_Firm        NVARCHAR(50),
    Rpt_Mark        VARCHAR(5),
    Rpt_Boss_Nm     NVARCHAR(50),
    Exp_Code        VARCHAR(20),
    Exp_Firm        NVARCHAR(100),
    Exp_Divi        VARCHAR(1),
    Comm_Code       VARCHAR(20),
    Comm_Firm       NVARCHAR(100),
    Comm_TgNo       VARCHAR(15),
    Exp_Boss_Name   NVARCHAR(50),
    Exp_Addr1       NVARCHAR(200),
    Exp_Addr2       NVARCHAR(200),
    Exp_Sdno        VARCHAR(13),
    Exp_Sdno_Divi   VARCHAR(3),
    Exp_Tgno        VARCHAR(15),
    Exp_Post        VARCHAR(6),
    Mak_Code        VARCHAR(20),
    Mak_Firm        NVARCHAR(100),
    Mak_TgNo        NVARCHAR(15),
    InLocalCd       VARCHAR(3),
    Buy_Mark        VARCHAR(20),
    Buy_Firm        NVARCHAR(100),
    Rpt_Cus         VARCHAR(3),
    Rpt_Sec         VARCHAR(2),
    Rpt_Year        VARCHAR(2),
    Rpt_Divi        VARCHAR(1),
    Rpt_DiviNm      NVARCHAR(50),
    Exc_Divi        VARCHAR(2),
    Exc_DiviNm      NVARCHAR(50),
    Exp_Ki          VARCHAR(1),
    Exp_KiNm        NVARCHAR(50),
    Con_Met         VARCHAR(2),
    Con_MetNm       NVARCHAR(50),
    Ta_St_iso       VARCHAR(2),
    Ta_St_isoNm     NVARCHAR(50),
    Fod_Code        VARCHAR(5),
    Fod_CodeNm      NVARCHAR(50),
    Tra_Met         VARCHAR(2),
    Tra_MetNm       NVARCHAR(50),
    Tra_Cta         VARCHAR(3),
    Tra_CtaNm       NVARCHAR(50),
    Mak_Fin_Day     VARCHAR(8),
    Gds_Post        VARCHAR(6),
    Gds_Addr1       NVARCHAR(200),
    Used_Divi       VARCHAR(1),
    Up5ac_Divi      VARCHAR(1),
    Ret_Divi        VARCHAR(2),
    Cont_in_gbn     VARCHAR(1),
    Tot_Wt          DECIMAL(16,3),
    Ut              VARCHAR(3),
    Tot_Pack_Cnt    DECIMAL(10,0),
    Tot_Pack_Ut     VARCHAR(2),
    Tot_Rpt_Krw     DECIMAL(18,0),
    Tot_Rpt_Usd     DECIMAL(18,2),
    Fre_Krw         DECIMAL(18,0),
    Fre_Ut          VARCHAR(3),
    Fre_Amt         DECIMAL(18,2),
    Insu_Krw        DECIMAL(18,0),
    Insu_Ut         VARCHAR(3),
    Insu_Amt        DECIMAL(18,2),
    Amt_Cod         VARCHAR(3),
    Cur             VARCHAR(3),
    Amt             DECIMAL(18,2),
    Exc_Rate_Usd    DECIMAL(12,4),
    Exc_Rate_Cur    DECIMAL(12,4),
    Fob_Yn          VARCHAR(1),
    Chk_Pa_Mark     VARCHAR(10),
    Ware_Mark       VARCHAR(10),
    File_No         VARCHAR(35),
    Chk_Met_Gbn     VARCHAR(1),
    Tot_Ran         VARCHAR(3),
    Modi_Rpt        NVARCHAR(10)
);

-- 란 (insertB1)
CREATE TABLE IF NOT EXISTS CUSDEC830B1 (
    SN              BIGINT IDENTITY(1,1) PRIMARY KEY,
    SNA1            BIGINT NOT NULL,
    MEMBER_ID       VARCHAR(20),
    DIVISION_ID     VARCHAR(20),
    REG_ID          NVARCHAR(50),
    REG_DATE        DATETIME,
    MOD_ID          NVARCHAR(50),
    MOD_DATE        DATETIME,
    Ran_No          VARCHAR(3),
    Hs              VARCHAR(10),
    Std_Gnm         NVARCHAR(100),
    Exc_Gnm         NVARCHAR(100),
    Mg_Code         VARCHAR(20),
    Model_Gnm       NVARCHAR(100),
    Rpt_Krw         DECIMAL(18,0),
    Rpt_Usd         DECIMAL(18,2),
    Cur_Ut          VARCHAR(3),
    Amt_Cod         VARCHAR(3),
    Con_Amt         DECIMAL(18,2),
    Sun_Wt          DECIMAL(16,3),
    Sun_Ut          VARCHAR(3),
    Pack_Cnt        DECIMAL(10,0),
    Pack_Ut         VARCHAR(2),
    Ori_st_mark1    VARCHAR(2)
);

-- 규격 (insertC1)
CREATE TABLE IF NOT EXISTS CUSDEC830C1 (
    SN              BIGINT IDENTITY(1,1) PRIMARY KEY,
    SNA1            BIGINT NOT NULL,
    SNB1            BIGINT NOT NULL,
    MEMBER_ID       VARCHAR(20),
    DIVISION_ID     VARCHAR(20),
    REG_ID          NVARCHAR(50),
    REG_DATE        DATETIME,
    MOD_ID          NVARCHAR(50),
    MOD_DATE        DATETIME,
    Ran_No          VARCHAR(3),
    Sil             VARCHAR(2),
    Mg_Cd           VARCHAR(20),
    Gnm1            NVARCHAR(100),
    Comp1           NVARCHAR(100),
    Qty             DECIMAL(16,3),
    Qty_Ut          VARCHAR(3),
    Price           DECIMAL(18,4),
    Amt             DECIMAL(18,2),
    Hs              VARCHAR(10)
);

-- 거래처 마스터 (getShippers, lookupCustomer)
CREATE TABLE IF NOT EXISTS CDCUSTOMA1 (
    Co              VARCHAR(20) PRIMARY KEY,
    SdNo            VARCHAR(13),
    Co_Name         NVARCHAR(100),
    Boss_Name       NVARCHAR(50),
    Addr1           NVARCHAR(200),
    Addr2           NVARCHAR(200),
    TgNo            VARCHAR(15),
    Post_No         VARCHAR(6),
    Gds_Post        VARCHAR(6),
    Gds_Addr1       NVARCHAR(200),
    Gds_Addr2       NVARCHAR(200),
    Gds_Name        NVARCHAR(100),
    InLocalCd       VARCHAR(3),
    LastRptDay      VARCHAR(8)
);

-- 장치장 마스터 (lookupPlace, getWarehouses)
CREATE TABLE IF NOT EXISTS CDPLACE (
    Pa_Code         VARCHAR(10) PRIMARY KEY,
    Dv_Pa           NVARCHAR(100),
    Addr            NVARCHAR(200)
);

-- 환율 (lookupLatestUsdRate)
CREATE TABLE IF NOT EXISTS CDEXCH (
    Apl_Day         VARCHAR(8) PRIMARY KEY,
    Usd             DECIMAL(12,4)
);
