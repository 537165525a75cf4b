/*
 * Turns a Bearer token in the Authorization header into an authenticated UserPrincipal for the
 * current request. The user id taken from the token is looked up in UserRepository on every
 * request, so deleting or deactivating a user stops their existing tokens at once. Any failure
 * leaves the security context empty and lets the request continue; SecurityConfig then decides
 * whether an anonymous request gets 401.
 */
package dalmelia.ccustoms.auth;

import dalmelia.ccustoms.user.UserRepository;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpHeaders;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Authorization: Bearer 토큰 → {@link UserPrincipal}. 삭제·비활성 계정의 토큰은 인증되지 않는다.
 * 서블릿 필터로 중복 등록되지 않도록 빈이 아니라 SecurityConfig 가 보안 체인에만 넣는다.
 */
@RequiredArgsConstructor
public class JwtAuthenticationFilter extends OncePerRequestFilter {

    private static final String BEARER = "Bearer ";

    private final JwtTokenProvider tokenProvider;
    private final UserRepository userRepository;

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        String header = request.getHeader(HttpHeaders.AUTHORIZATION);
        // The prefix match is case-sensitive and needs exactly one space after Bearer; any other
        // scheme passes through unauthenticated.
        if (header != null && header.startsWith(BEARER)) {
            // An invalid or expired token, an unknown id and an inactive user all end as an empty
            // Optional, so nothing is set and no error is raised here.
            tokenProvider.parseUserId(header.substring(BEARER.length()).trim())
                    .flatMap(userRepository::findById)
                    .filter(u -> u.isActive())
                    .ifPresent(u -> {
                        UserPrincipal principal = new UserPrincipal(u.getId(), u.getEmail(), u.getRole());
                        SecurityContextHolder.getContext().setAuthentication(
                                new UsernamePasswordAuthenticationToken(principal, null, principal.getAuthorities()));
                    });
        }
        // Always continues the chain, even without authentication, so open paths keep working.
        chain.doFilter(request, response);
    }
}
