package dalmelia.ccustoms.integration.dalmelia.dto;

/** 동기화 결과: 케이스 id·번호, 새로 만들었는지, 화물 수. */
public record DalmeliaSyncCaseResponse(Long caseId, String caseNumber, boolean created, int cargoCount) {}
