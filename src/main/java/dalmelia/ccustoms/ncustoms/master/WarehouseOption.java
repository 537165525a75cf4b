package dalmelia.ccustoms.ncustoms.master;

/** 장치장 상세 정보 (코드 + 이름 + 주소) - nCUSTOMS djangchi 테이블 매핑. */
public record WarehouseOption(String code, String name, String address) {}
