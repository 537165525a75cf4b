/*
 * Issues and verifies HMAC-signed JWTs whose subject is the user id, valid for 12 hours from
 * issue. The same key, decoded once from the base64 app.jwt.secret, serves both issue and
 * parseUserId, so changing the secret invalidates every token already issued.
 */
package dalmelia.ccustoms.auth;

import dalmelia.ccustoms.user.User;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.io.Decoders;
import io.jsonwebtoken.security.Keys;

import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.Optional;

import javax.crypto.SecretKey;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * app.jwt.secret (CcustomsSecretsPostProcessor 가 만든 HS256 키) 로 서명한 JWT 발급·검증.
 * subject 는 사용자 id.
 */
@Component
public class JwtTokenProvider {

    /** 발급 토큰 유효 시간. */
    private static final Duration TOKEN_TTL = Duration.ofHours(12);

    private final SecretKey key;

    /**
     * Keys.hmacShaKeyFor rejects keys shorter than 256 bits, so a too-short secret makes bean
     * creation fail at startup.
     */
    public JwtTokenProvider(@Value("${app.jwt.secret}") String base64Secret) {
        this.key = Keys.hmacShaKeyFor(Decoders.BASE64.decode(base64Secret));
    }

    public String issue(User user) {
        Instant now = Instant.now();
        return Jwts.builder()
                .subject(String.valueOf(user.getId()))
                .claim("email", user.getEmail())
                .issuedAt(Date.from(now))
                .expiration(Date.from(now.plus(TOKEN_TTL)))
                .signWith(key)
                .compact();
    }

    /** 서명·만료가 유효하면 사용자 id, 아니면 empty. */
    public Optional<Long> parseUserId(String token) {
        try {
            Claims claims = Jwts.parser().verifyWith(key).build().parseSignedClaims(token).getPayload();
            // A non-numeric subject throws NumberFormatException, which is an
            // IllegalArgumentException, so it also yields empty.
            return Optional.of(Long.valueOf(claims.getSubject()));
        } catch (JwtException | IllegalArgumentException e) {
            return Optional.empty();
        }
    }
}
