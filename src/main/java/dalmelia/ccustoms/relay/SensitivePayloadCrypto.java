package dalmelia.ccustoms.relay;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.spec.MGF1ParameterSpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

/**
 * payload 의 {@code __sensitive} 부분 복호화 (하이브리드 암호).
 *
 * <ul>
 *   <li>{@code encryptedKey}: 수신자 공개키로 RSA-OAEP(SHA-256, MGF1-SHA-256) 암호화한 1회용 AES 키</li>
 *   <li>{@code iv}: AES-GCM 12바이트 IV</li>
 *   <li>{@code ciphertext}: AES-GCM(128비트 태그) 으로 암호화한 평문 JSON (UTF-8)</li>
 * </ul>
 * 모든 필드는 Base64.
 */
public final class SensitivePayloadCrypto {

    private static final int GCM_TAG_BITS = 128;

    private SensitivePayloadCrypto() {}

    @JsonIgnoreProperties(ignoreUnknown = true)
    public record SealedPayload(String encryptedKey, String iv, String ciphertext) {}

    /** 자신의 개인키로 열어 평문 JSON 문자열을 돌려준다. 키가 맞지 않거나 변조되었으면 예외. */
    public static String decrypt(SealedPayload sealed, PrivateKey privateKey) throws GeneralSecurityException {
        if (sealed == null || sealed.encryptedKey() == null || sealed.iv() == null || sealed.ciphertext() == null) {
            throw new GeneralSecurityException("__sensitive 필드 누락 (encryptedKey, iv, ciphertext)");
        }
        Base64.Decoder b64 = Base64.getDecoder();

        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPPadding");
        rsa.init(Cipher.DECRYPT_MODE, privateKey, new OAEPParameterSpec(
                "SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
        byte[] aesKey = rsa.doFinal(b64.decode(sealed.encryptedKey()));

        Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"),
                new GCMParameterSpec(GCM_TAG_BITS, b64.decode(sealed.iv())));
        return new String(aes.doFinal(b64.decode(sealed.ciphertext())), StandardCharsets.UTF_8);
    }
}
