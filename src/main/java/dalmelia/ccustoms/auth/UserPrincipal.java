/*
 * Holds the id, email and role of the authenticated user, built by JwtAuthenticationFilter. It
 * exposes a single authority, the role name with a ROLE_ prefix, which is the form Spring's
 * hasRole checks expect.
 */
package dalmelia.ccustoms.auth;

import dalmelia.ccustoms.user.UserRole;

import java.util.List;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

/** 인증된 요청의 사용자 — {@code @AuthenticationPrincipal} 로 컨트롤러에 전달된다. */
@Getter
@RequiredArgsConstructor
public class UserPrincipal {

    private final Long userId;
    private final String email;
    private final UserRole role;

    /** ROLE_ADMIN 또는 ROLE_STAFF. */
    public List<GrantedAuthority> getAuthorities() {
        return List.of(new SimpleGrantedAuthority("ROLE_" + role.name()));
    }
}
