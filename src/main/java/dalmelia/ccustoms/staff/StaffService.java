/*
 * Manages staff accounts on top of UserRepository and PasswordEncoder. Creation and reset generate
 * a random temporary password, pass only its encoded form to the user, and return the plain value
 * once to the caller. Delete and reset first refuse the caller's own id, then load the target and
 * check its role. Each of these steps runs inside a transaction.
 */
package dalmelia.ccustoms.staff;

import dalmelia.ccustoms.user.User;
import dalmelia.ccustoms.user.UserRepository;
import dalmelia.ccustoms.user.UserRole;

import java.security.SecureRandom;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.server.ResponseStatusException;

/**
 * 직원(Staff) 계정 관리 서비스.
 *
 * 보안 규칙:
 *  - 임시 비밀번호는 PasswordEncoder 해시로만 저장
 *  - 임시 비밀번호 평문은 응답에 담아 반환
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class StaffService {

    private final UserRepository userRepository;
    private final PasswordEncoder passwordEncoder;

    /**
     * Maps every user the repository returns, whatever its role, so admins appear in the list too.
     */
    @Transactional(readOnly = true)
    public List<StaffController.StaffDto> listStaff(Long currentUserId) {
        return userRepository.findAll()
                .stream()
                .map(u -> StaffController.StaffDto.from(u, currentUserId))
                .toList();
    }

    @Transactional
    public StaffController.TempPasswordResponse createStaff(StaffController.StaffCreateRequest req) {
        String email = req.getEmail().trim().toLowerCase();
        if (userRepository.findByEmail(email).isPresent()) {
            throw new ResponseStatusException(HttpStatus.CONFLICT, "이미 등록된 이메일입니다.");
        }
        // The plain value stays in memory and the response, while the user receives only the
        // encoded form.
        String tempPassword = generateTempPassword();
        String encoded = passwordEncoder.encode(tempPassword);
        User user = User.create(req.getName().trim(), email, encoded, UserRole.STAFF);
        user.resetPasswordByAdmin(encoded);
        User saved = userRepository.save(user);

        log.info("[Staff] 직원 계정 생성 userId={} email={}", saved.getId(), email);
        return new StaffController.TempPasswordResponse(saved.getId(), email, tempPassword);
    }

    /** 직원 계정 삭제 (본인 계정 삭제 불가). */
    @Transactional
    public void deleteStaff(Long currentUserId, Long staffId) {
        // Checked before the lookup, so deleting oneself answers 400 without fetching the row.
        if (staffId.equals(currentUserId)) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "본인 계정은 삭제할 수 없습니다.");
        }
        User target = userRepository.findById(staffId)
                .orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND, "해당 직원을 찾을 수 없습니다."));
        // Only ADMIN is refused here, so any other role can be deleted. An unknown id has already
        // failed with 404.
        if (target.getRole() == UserRole.ADMIN) {
            throw new ResponseStatusException(HttpStatus.FORBIDDEN, "관리자 계정은 삭제할 수 없습니다.");
        }
        userRepository.delete(target);
        log.info("[Staff] 직원 계정 삭제 userId={}", staffId);
    }

    @Transactional
    public StaffController.TempPasswordResponse resetStaffPassword(Long currentUserId, Long staffId) {
        if (staffId.equals(currentUserId)) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "본인 비밀번호는 이 기능으로 초기화할 수 없습니다.");
        }
        User target = userRepository.findById(staffId)
                .orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND, "해당 직원을 찾을 수 없습니다."));
        // Stricter than delete: only STAFF targets pass, so an admin's password is never reset
        // here.
        if (target.getRole() != UserRole.STAFF) {
            throw new ResponseStatusException(HttpStatus.FORBIDDEN, "직원 계정만 비밀번호를 초기화할 수 있습니다.");
        }
        String tempPassword = generateTempPassword();
        target.resetPasswordByAdmin(passwordEncoder.encode(tempPassword));
        log.info("[Staff] 비밀번호 초기화 targetUserId={}", staffId);
        return new StaffController.TempPasswordResponse(target.getId(), target.getEmail(), tempPassword);
    }

    // ── 내부 유틸 ─────────────────────────────────────────────────────────

    private final SecureRandom secureRandom = new SecureRandom();

    /**
     * 임시 비밀번호 생성 (영문 대소문자 + 숫자, 10자리).
     * 혼동 문자 제외: 0, 1, O, o, I, i, l
     */
    private String generateTempPassword() {
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghjkmnpqrstuvwxyz23456789";
        StringBuilder sb = new StringBuilder(10);
        // Each of the 10 positions draws uniformly from the 55-character alphabet (24 upper, 23
        // lower, 8 digits). For example, index 0 gives 'A' and 54 gives '9', which allows 55^10
        // passwords.
        for (int i = 0; i < 10; i++) {
            sb.append(chars.charAt(secureRandom.nextInt(chars.length())));
        }
        return sb.toString();
    }
}
