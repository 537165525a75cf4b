/*
 * Tests the reply that sends a certificate number and PDF back for a received case as a
 * CERT_DOC_PUSH over the relay. The first test goes through the input checks one by one, then the
 * licence-dependent failures: no licence server URL, a server process that answers 403, and an
 * unreachable port. The second test stubs the spy's push to succeed. It then checks that the case
 * becomes REPLIED, that a second reply is refused, and what payload and attachment the push
 * carried.
 */
package dalmelia.ccustoms.received;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.verify;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import dalmelia.ccustoms.relay.RelayClient;
import dalmelia.ccustoms.relay.RelayProperties;
import dalmelia.ccustoms.support.StubProcess;
import dalmelia.ccustoms.user.UserRole;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.ResultActions;

/** Replying to a received case with the certificate number and PDF. */
class ReplyTest extends RelayIntegrationTest {

    /**
     * Compared byte for byte with the pushed attachment in the second test.
     */
    private static final byte[] PDF = "%PDF-1.4 cert".getBytes();

    @Autowired
    ReceivedCaseRepository receivedCaseRepository;

    @Autowired
    RelayProperties relayProperties;

    @Autowired
    ObjectMapper objectMapper;

    /**
     * RelayProperties is a shared bean. Without this reset, the URL and key set in a test would
     * carry over into later tests in the same context.
     */
    @AfterEach
    void resetRelay() {
        relayProperties.setLicenseServerUrl("");
        relayProperties.setLicenseKey("");
    }

    @Test
    void replyChecksTheInputAndEndsInTheRelaysRefusal() throws Exception {
        // The case is saved directly through the repository, so no dispatch is needed. Its sender
        // key is the one a reply is pushed to.
        Long id = receivedCaseRepository.save(ReceivedCase.received(
                "reply-msg-1", "SENDER-KEY", "RP-1", "수출상사", null, null, "{}", 0)).getId();

        // A certNo made only of spaces is refused with 400, the same as a missing number.
        reply(id, "  ", pdf("cert.pdf", "application/pdf", PDF))
                .andExpect(status().isBadRequest()).andExpect(jsonPath("$.error").value("신고필증 번호는 필수입니다."));
        // A zero-byte file is refused as a missing PDF.
        reply(id, "CERT-1", pdf("cert.pdf", "application/pdf", new byte[0]))
                .andExpect(status().isBadRequest()).andExpect(jsonPath("$.error").value("PDF 파일은 필수입니다."));
        // A request with no file part at all still answers 400.
        mvc.perform(multipart("/api/cases/" + id + "/reply").param("certNo", "CERT-1")
                .header("Authorization", bearer(UserRole.STAFF))).andExpect(status().isBadRequest());
        // A PNG name and type is refused. The second test shows that a .PDF name sent with
        // application/octet-stream is accepted.
        reply(id, "CERT-1", pdf("cert.png", "image/png", PDF))
                .andExpect(status().isBadRequest()).andExpect(jsonPath("$.error").value("PDF 파일만 업로드 가능합니다."));
        // 10 * 1024 * 1024 + 1 = 10,485,761 bytes, one byte over 10,485,760, so the size check
        // refuses it.
        reply(id, "CERT-1", pdf("big.pdf", "application/pdf", new byte[10 * 1024 * 1024 + 1]))
                .andExpect(status().isBadRequest()).andExpect(jsonPath("$.error").value("PDF 파일 크기는 10MB 이하여야 합니다."));
        // Valid input for an id with no case answers 404.
        reply(424242L, "CERT-1", pdf("cert.pdf", "application/pdf", PDF)).andExpect(status().isNotFound());

        // no licence server configured, then the licence stand-in, which refuses the push
        reply(id, "CERT-1", pdf("cert.pdf", "application/pdf", PDF))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.error").value("relay licenseServerUrl 이 설정되지 않았습니다."));
        // try-with-resources closes the licence server process, so it has stopped before the
        // connection-failure check below.
        try (StubProcess licence = StubProcess.start("license-server/LicenseServerStub.java")) {
            relayProperties.setLicenseServerUrl(licence.url());
            relayProperties.setLicenseKey("MY-KEY");
            // With a URL and key set, the relay push is refused and the error message carries the
            // 403 status.
            reply(id, "CERT-1", pdf("cert.pdf", "application/pdf", PDF))
                    .andExpect(status().isBadRequest())
                    .andExpect(jsonPath("$.error").value(org.hamcrest.Matchers.startsWith("relay push 실패: 403")));
        }
        // a connection failure carries its cause and answers 500
        relayProperties.setLicenseServerUrl("http://127.0.0.1:9");
        // Nothing is expected to listen on port 9 of the loopback address. Unlike the refusals
        // above, this failure answers 500.
        reply(id, "CERT-1", pdf("cert.pdf", "application/pdf", PDF)).andExpect(status().isInternalServerError());
    }

    @Test
    void aRepliedCaseCannotBeRepliedAgain() throws Exception {
        Long id = receivedCaseRepository.save(ReceivedCase.received(
                "reply-msg-2", "SENDER-KEY", "RP-2", null, null, null, "{}", 0)).getId();
        // behind the licence: the relay accepts the push
        doReturn(new RelayClient.RelayPushResult("out-1", "QUEUED", null))
                .when(relayClient).push(eq("SENDER-KEY"), eq("CERT_DOC_PUSH"), any(), any());
        // The upload name dir/cert.PDF is stored and pushed as cert.PDF, so the directory part is
        // dropped and the upper-case extension kept.
        reply(id, "CERT-2", pdf("dir/cert.PDF", "application/octet-stream", PDF))
                .andExpect(status().isOk()).andExpect(jsonPath("$.certNo").value("CERT-2"));
        // Once the case is REPLIED, another reply answers 400. The verify below expects exactly
        // one push in total.
        reply(id, "CERT-3", pdf("cert.pdf", "application/pdf", PDF))
                .andExpect(status().isBadRequest()).andExpect(jsonPath("$.error").value("이미 회신 완료된 case 입니다."));
        assertThat(receivedCaseRepository.findById(id).orElseThrow())
                .extracting(ReceivedCase::getStatus, ReceivedCase::getCertDocFilename)
                .containsExactly(ReceivedCase.Status.REPLIED, "cert.PDF");

        // what the one accepted push carried: the case's numbers and the PDF itself
        ArgumentCaptor<String> payload = ArgumentCaptor.forClass(String.class);
        // ArgumentCaptor.captor() infers the generic List type, which forClass cannot express
        // without an unchecked cast.
        ArgumentCaptor<List<RelayClient.NamedBytes>> attachments = ArgumentCaptor.captor();
        verify(relayClient).push(eq("SENDER-KEY"), eq("CERT_DOC_PUSH"), payload.capture(), attachments.capture());
        // The payload holds exactly these four entries. originalMessageId ties the reply to the
        // received message.
        assertThat(objectMapper.readValue(payload.getValue(), Map.class)).containsExactlyInAnyOrderEntriesOf(Map.of(
                "certNo", "CERT-2", "caseNo", "RP-2", "originalMessageId", "reply-msg-2", "certDocFilename", "cert.PDF"));
        assertThat(attachments.getValue()).singleElement().satisfies(nb -> {
            assertThat(nb.content()).isEqualTo(PDF);
            assertThat(nb.filename()).isEqualTo("cert.PDF");
            // The attachment goes out as application/pdf even though the upload declared
            // application/octet-stream.
            assertThat(nb.contentType()).isEqualTo("application/pdf");
        });
    }

    /**
     * Builds a multipart POST with the file part and certNo, signed in as staff. The caller sets
     * the expectations on the result.
     */
    private ResultActions reply(Long id, String certNo, MockMultipartFile file) throws Exception {
        return mvc.perform(multipart("/api/cases/" + id + "/reply").file(file).param("certNo", certNo)
                .header("Authorization", bearer(UserRole.STAFF)));
    }

    private static MockMultipartFile pdf(String name, String type, byte[] bytes) {
        // pdfFile is the multipart field name the reply endpoint reads.
        return new MockMultipartFile("pdfFile", name, type, bytes);
    }
}
