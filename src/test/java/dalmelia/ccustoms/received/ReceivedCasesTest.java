/*
 * Feeds CASE_PUSH messages straight into the relay dispatcher. It then checks what the program
 * stores, hands to the OPS authority, acks, and shows through the case endpoints. One message
 * carries its exporter and cargo in a __sensitive part that seal encrypts with this program's
 * public key: RSA-OAEP with SHA-256 wraps a fresh AES-256-GCM key. Another message carries two
 * cargos and is delivered twice. A second test corrupts the ciphertext and expects the message to
 * be neither stored nor acked.
 */
package dalmelia.ccustoms.received;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doNothing;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import dalmelia.ccustoms.setup.KeyPairManager;
import dalmelia.ccustoms.user.UserRole;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** CASE_PUSH through the dispatcher (sealed, several cargos, repeated), read back through the endpoints. */
class ReceivedCasesTest extends RelayIntegrationTest {

    @Autowired
    KeyPairManager keyPairManager;

    @Autowired
    ObjectMapper objectMapper;

    @Autowired
    ReceivedCaseRepository receivedCaseRepository;

    @Test
    void pushedCasesAreStoredHandedToTheAuthorityAckedAndListed() throws Exception {
        doNothing().when(relayClient).ack(anyString());
        // The sealed map is serialised to JSON and embedded as the value of __sensitive, so the
        // exporter name and VIN reach the program only in encrypted form.
        String sealed = objectMapper.writeValueAsString(seal(
                "{\"exporterCompanyName\":\"비밀상사\",\"cargos\":[{\"itemName\":\"SONATA\",\"vin\":\"KMHSEALED0001\",\"year\":2020}]}"));
        dispatcher.dispatch(casePush("rc-msg-1",
                "{\"caseNo\":\"RC-1\",\"arrivalPort\":\"VLADIVOSTOK\",\"__sensitive\":" + sealed + "}"));
        // This message names its case externalCaseId and its exporter exporter, unlike the first.
        // Its second cargo gives quantity as the string "2.5".
        String twoCargos = "{\"externalCaseId\":\"RC-2\",\"exporter\":\"달멜리아\",\"cargos\":["
                + "{\"itemName\":\"K5\",\"vin\":\"VIN-A\",\"plateNo\":\"12가3456\",\"quantity\":1},"
                + "{\"itemName\":\"AVANTE\",\"vin\":\"VIN-B\",\"quantity\":\"2.5\"}]}";
        dispatcher.dispatch(casePush("rc-msg-2", twoCargos));
        // The same message id is dispatched a second time. The assertions below expect one stored
        // case but two acks, so a repeat is acknowledged without being stored or submitted again.
        dispatcher.dispatch(casePush("rc-msg-2", twoCargos));

        assertThat(receivedCaseRepository.findByMessageId("rc-msg-2")).isPresent();
        // Two rows with rc-msg ids means the duplicate did not add a row. submitTempSave is called
        // twice, once per stored case.
        assertThat(receivedCaseRepository.findAll()).filteredOn(c -> c.getMessageId().startsWith("rc-msg")).hasSize(2);
        verify(relayClient, times(2)).ack("rc-msg-2");
        verify(relayClient).ack("rc-msg-1");
        verify(opsAuthority, times(2)).submitTempSave(any());

        String token = bearer(UserRole.STAFF);
        // With page size 2, rc-msg-2 is listed first. The sealed case's exporter and VIN appear in
        // the list, so they were taken from the opened __sensitive part.
        mvc.perform(get("/api/cases?page=0&size=2").header("Authorization", token))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.content[0].messageId").value("rc-msg-2"))
                .andExpect(jsonPath("$.content[0].vehicleCount").value(2))
                .andExpect(jsonPath("$.content[1].messageId").value("rc-msg-1"))
                .andExpect(jsonPath("$.content[1].exporter").value("비밀상사"))
                .andExpect(jsonPath("$.content[1].vin").value("KMHSEALED0001"));

        Long sealedId = receivedCaseRepository.findByMessageId("rc-msg-1").orElseThrow().getId();
        // The sealed case's arrivalPort appears as destination and the cargo year as
        // vehicles[0].year. The stored raw payload no longer contains the __sensitive key.
        mvc.perform(get("/api/cases/" + sealedId).header("Authorization", token))
                .andExpect(jsonPath("$.caseNo").value("RC-1"))
                .andExpect(jsonPath("$.destination").value("VLADIVOSTOK"))
                .andExpect(jsonPath("$.vehicles[0].year").value(2020))
                .andExpect(jsonPath("$.rawPayload").value(org.hamcrest.Matchers.not(
                        org.hamcrest.Matchers.containsString("__sensitive"))));
        Long twoId = receivedCaseRepository.findByMessageId("rc-msg-2").orElseThrow().getId();
        // The second vehicle has displayOrder 1, so vehicles are numbered from 0 in cargo order.
        // Its quantity comes back as the number 2.5.
        mvc.perform(get("/api/cases/" + twoId).header("Authorization", token))
                .andExpect(jsonPath("$.vehicles.length()").value(2))
                .andExpect(jsonPath("$.vehicles[0].plateNo").value("12가3456"))
                .andExpect(jsonPath("$.vehicles[1].displayOrder").value(1))
                // a quoted amount keeps its value
                .andExpect(jsonPath("$.vehicles[1].quantity").value(2.5));
        // An id with no case answers 404.
        mvc.perform(get("/api/cases/987654").header("Authorization", token)).andExpect(status().isNotFound());
    }

    @Test
    void aSealedPartThatDoesNotOpenIsNeitherStoredNorAcked() throws Exception {
        Map<String, String> broken = seal("{\"caseNo\":\"X\"}");
        // Only the ciphertext is replaced while encryptedKey and iv stay valid, so the key unwraps
        // but AES-GCM tag verification fails when the part is opened.
        broken.put("ciphertext", Base64.getEncoder().encodeToString("tampered".getBytes()));
        dispatcher.dispatch(casePush("rc-msg-bad", "{\"__sensitive\":" + objectMapper.writeValueAsString(broken) + "}"));
        assertThat(receivedCaseRepository.findByMessageId("rc-msg-bad")).isEmpty();
        // times(0) checks that ack was never called for this message id.
        verify(relayClient, times(0)).ack("rc-msg-bad");
    }

    /** What a sender does with this program's registered public key (RSA-OAEP-256 + AES-GCM). */
    private Map<String, String> seal(String json) throws Exception {
        // Removes the PEM armour lines and all whitespace, leaving the Base64 body of the X.509
        // public key.
        String pem = keyPairManager.getPublicKeyPem().replaceAll("-----[A-Z ]+-----|\\s", "");
        PublicKey publicKey = KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(pem)));
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(256);
        SecretKey aesKey = generator.generateKey();
        // A 12-byte random IV is the usual GCM nonce size. Each call uses a new AES key and a new
        // IV.
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
        // With a 128-bit tag, doFinal appends the tag to the encrypted bytes, so the ciphertext
        // field holds both.
        aes.init(Cipher.ENCRYPT_MODE, aesKey, new GCMParameterSpec(128, iv));
        // The spec sets both the OAEP digest and MGF1 to SHA-256. Without it, the JDK default for
        // OAEPPadding uses SHA-1.
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPPadding");
        rsa.init(Cipher.ENCRYPT_MODE, publicKey, new OAEPParameterSpec(
                "SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
        Base64.Encoder b64 = Base64.getEncoder();
        // The entries are copied into a HashMap because Map.of is immutable, and the broken-seal
        // test replaces the ciphertext entry.
        return new java.util.HashMap<>(Map.of(
                "encryptedKey", b64.encodeToString(rsa.doFinal(aesKey.getEncoded())),
                "iv", b64.encodeToString(iv),
                "ciphertext", b64.encodeToString(aes.doFinal(json.getBytes(StandardCharsets.UTF_8)))));
    }
}
