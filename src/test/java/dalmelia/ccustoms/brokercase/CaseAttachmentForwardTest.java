package dalmelia.ccustoms.brokercase;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import dalmelia.ccustoms.brokercase.service.CaseAttachmentForwardService;
import dalmelia.ccustoms.support.StubProcess;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.util.FileSystemUtils;

/** Forwarding to the dalmelia-export stand-in (stubs/dalmelia-export), which the settings point at. */
class CaseAttachmentForwardTest extends BrokerCaseTestBase {

    private static final Path STORE = Path.of("target/test-data/dalmelia-export");
    private static StubProcess stub;

    @Autowired
    CaseAttachmentForwardService forwardService;

    @DynamicPropertySource
    static void dalmeliaApi(DynamicPropertyRegistry registry) throws Exception {
        stub = StubProcess.start("dalmelia-export/DalmeliaExportStub.java", "agent-token", STORE.toString());
        registry.add("dalmelia.api.base-url", stub::url);
        registry.add("dalmelia.api.token", () -> "agent-token");
    }

    @AfterAll
    static void stopStub() {
        stub.close();
        FileSystemUtils.deleteRecursively(STORE.toFile());
    }

    @Test
    void forwardSendsTheStoredBytesUnchangedAndReportsARefusedToken() throws Exception {
        long id = syncCase("{\"caseNumber\":\"T-FWD-1\"}");
        // Bytes that look like multipart framing must survive the trip.
        byte[] bytes = "%PDF-1.7\r\n--boundary\r\n\u0000\u00ff\u0080 끝\r\n".getBytes("UTF-8");
        long attachmentId = uploadId(id, "CUSTOMS_DECLARATION",
                new MockMultipartFile("file", "신고필증.pdf", "application/pdf", bytes));

        forward(id, attachmentId).andExpect(status().isOk());
        assertThat(STORE.resolve("T-FWD-1").resolve("CUSTOMS_DECLARATION-신고필증.pdf")).hasBinaryContent(bytes);

        ReflectionTestUtils.setField(forwardService, "dalmeliaToken", "wrong-token");
        try {
            forward(id, attachmentId).andExpect(status().isInternalServerError())
                    .andExpect(status().reason("dalmelia 연동 인증에 실패했습니다. 관리자에게 문의해 주세요."));
        } finally {
            ReflectionTestUtils.setField(forwardService, "dalmeliaToken", "agent-token");
        }
    }
}
