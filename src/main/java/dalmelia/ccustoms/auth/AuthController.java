/*
 * Handles login. The email is trimmed and lower-cased, looked up, and the password is checked
 * against the stored hash. An unknown email and a wrong password give the same 401 message, and an
 * inactive account gives 403. On success it returns a token from JwtTokenProvider together with
 * the user's id, name, email, role name and must-change-password flag.
 */
package dalmelia.ccustoms.auth;

import dalmelia.ccustoms.user.User;
import dalmelia.ccustoms.user.UserRepository;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

/** 로그인: 이메일·비밀번호 확인 후 app.jwt.secret 으로 서명한 토큰 발급. */
@RestController
@RequestMapping("/api/auth")
@RequiredArgsConstructor
public class AuthController {

    private final UserRepository userRepository;
    private final PasswordEncoder passwordEncoder;
    private final JwtTokenProvider tokenProvider;

    @PostMapping("/login")
    public LoginResponse login(@Valid @RequestBody LoginRequest request) {
        // 저장된 이메일은 trim + 소문자 (StaffService, SetupService 와 같은 정규화)
        User user = userRepository.findByEmail(request.email().trim().toLowerCase())
                .filter(u -> passwordEncoder.matches(request.password(), u.getPasswordHash()))
                .orElseThrow(() -> new ResponseStatusException(HttpStatus.UNAUTHORIZED,
                        "이메일 또는 비밀번호가 올바르지 않습니다."));
        // Runs after the password filter, so a wrong password on an inactive account still gives
        // 401, not 403.
        if (!user.isActive()) {
            throw new ResponseStatusException(HttpStatus.FORBIDDEN, "비활성화된 계정입니다.");
        }
        return new LoginResponse(tokenProvider.issue(user), user.getId(), user.getName(),
                user.getEmail(), user.getRole().name(), user.isMustChangePassword());
    }

    public record LoginRequest(
            @NotBlank(message = "이메일을 입력하세요.") String email,
            @NotBlank(message = "비밀번호를 입력하세요.") String password) {}

    public record LoginResponse(String accessToken, Long userId, String name, String email,
                                String role, boolean mustChangePassword) {}
}
