/*
 * Holds the RSA key pair used to decrypt sensitive payloads, set up once when the bean
 * initializes. loadOrGenerate reads both PEM files if both exist; otherwise it generates a
 * 2048-bit pair and writes both files. The getters serve the in-memory keys, so they rely on
 * initialization having run first.
 */
package dalmelia.ccustoms.setup;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.EnumSet;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * e2e 페이로드(__sensitive)용 RSA 키 쌍.
 *
 * <p>첫 기동 시 한 번 만들어 {@code app.setup.key-pair-dir} (기본 ./data/keys) 에 PEM 으로 저장하고,
 * 이후에는 저장된 키를 읽어 재사용한다. 공개키는 SetupService 가 라이선스 서버에 등록한다.</p>
 */
@Slf4j
@Component
public class KeyPairManager {

    private static final String PRIVATE_FILE = "e2e-private.pem";
    private static final String PUBLIC_FILE = "e2e-public.pem";

    @Value("${app.setup.key-pair-dir:./data/keys}")
    private String keyPairDir;

    private PrivateKey privateKey;
    private PublicKey publicKey;

    @PostConstruct
    void loadOrGenerate() throws IOException, GeneralSecurityException {
        Path dir = Paths.get(keyPairDir).toAbsolutePath().normalize();
        Path privatePath = dir.resolve(PRIVATE_FILE);
        Path publicPath = dir.resolve(PUBLIC_FILE);
        KeyFactory rsa = KeyFactory.getInstance("RSA");
        // Both files must exist for reuse. If only one is present, a new pair is generated and
        // both files are rewritten.
        if (Files.exists(privatePath) && Files.exists(publicPath)) {
            privateKey = rsa.generatePrivate(new PKCS8EncodedKeySpec(readPem(privatePath)));
            publicKey = rsa.generatePublic(new X509EncodedKeySpec(readPem(publicPath)));
            log.info("[KeyPair] 기존 e2e 키 쌍 사용: {}", dir);
            return;
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        privateKey = pair.getPrivate();
        publicKey = pair.getPublic();
        Files.createDirectories(dir);
        // The private key is written as PKCS#8 DER wrapped in PEM. That is the form readPem plus
        // PKCS8EncodedKeySpec reads back on the next start.
        Files.writeString(privatePath, toPem("PRIVATE KEY", privateKey.getEncoded()));
        try {
            // After writing, this limits the private key file to owner read and write. On file
            // systems without POSIX attributes the exception is swallowed and the default
            // permissions remain.
            Files.setPosixFilePermissions(privatePath,
                    EnumSet.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE));
        } catch (UnsupportedOperationException ignore) {
            // 비-POSIX(Windows) — 권한 설정 생략
        }
        Files.writeString(publicPath, toPem("PUBLIC KEY", publicKey.getEncoded()));
        log.info("[KeyPair] e2e 키 쌍 생성 완료: {}", dir);
    }

    /**
     * Re-encodes the public key on every call from its X.509 bytes, giving the same text that was
     * stored in the public file.
     */
    public String getPublicKeyPem() {
        return toPem("PUBLIC KEY", publicKey.getEncoded());
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    /**
     * Wraps Base64 at 64 characters per line with newline separators. For example, a 2048-bit
     * public key's 294 DER bytes become 392 characters over 7 lines.
     */
    private static String toPem(String type, byte[] der) {
        return "-----BEGIN " + type + "-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(der)
                + "\n-----END " + type + "-----\n";
    }

    private static byte[] readPem(Path file) throws IOException {
        // Strips the BEGIN/END marker lines and all whitespace, leaving bare Base64 for the strict
        // decoder. The key type named in the markers is not checked.
        String body = Files.readString(file).replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        return Base64.getDecoder().decode(body);
    }
}
