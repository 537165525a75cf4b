/*
 * Exposes the admin-only endpoints for listing, creating, resetting and deleting staff accounts.
 * Each endpoint hands off to StaffService, passing the caller's user id where self-checks are
 * needed. The nested types carry data between the JSON body and the service, and StaffDto marks
 * the caller's own row.
 */
package dalmelia.ccustoms.staff;

import dalmelia.ccustoms.auth.UserPrincipal;
import dalmelia.ccustoms.user.User;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.Valid;
import jakarta.validation.constraints.Email;
import jakarta.validation.constraints.NotBlank;

import java.time.Instant;
import java.util.List;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 직원(STAFF) 계정 관리 - Admin 전용. 모든 엔드포인트는 ADMIN 역할만 허용.
 */
@RestController
@RequestMapping("/api/staff")
@PreAuthorize("hasRole('ADMIN')")
@RequiredArgsConstructor
public class StaffController {

    /**
     * Injected through the Lombok-generated constructor. All account rules live in the service,
     * and this class only maps requests and responses.
     */
    private final StaffService staffService;

    /** 직원 목록 조회 */
    @GetMapping
    public List<StaffDto> list(@AuthenticationPrincipal UserPrincipal principal) {
        // Passes the caller's id so that each row's self flag can be computed against it.
        return staffService.listStaff(principal.getUserId());
    }

    /** 직원 계정 생성 → 임시 비밀번호 반환 */
    @PostMapping
    public ResponseEntity<TempPasswordResponse> create(@Valid @RequestBody StaffCreateRequest request) {
        // @Valid rejects a blank name or a malformed email before the service runs. On success the
        // answer is 200 with the plain temporary password in the body.
        return ResponseEntity.ok(staffService.createStaff(request));
    }

    /** 직원 비밀번호 초기화 → 새 임시 비밀번호 반환 */
    @PostMapping("/{staffId}/reset-password")
    public TempPasswordResponse resetPassword(
            @AuthenticationPrincipal UserPrincipal principal,
            @PathVariable Long staffId) {
        // The caller id lets the service refuse a reset of the admin's own password.
        return staffService.resetStaffPassword(principal.getUserId(), staffId);
    }

    /** 직원 계정 삭제 (본인 계정은 삭제 불가) */
    @DeleteMapping("/{staffId}")
    public ResponseEntity<Void> delete(
            @AuthenticationPrincipal UserPrincipal principal,
            @PathVariable Long staffId) {
        staffService.deleteStaff(principal.getUserId(), staffId);
        // Answers 204 with no body. Service errors surface with their ResponseStatusException
        // status.
        return ResponseEntity.noContent().build();
    }

    // ── 요청/응답 DTO ────────────────────────────────────────────────

    @Getter
    public static final class StaffCreateRequest {
        @NotBlank(message = "이름을 입력하세요.")
        private final String name;

        @NotBlank(message = "이메일을 입력하세요.")
        @Email(message = "올바른 이메일 형식이 아닙니다.")
        private final String email;

        /**
         * Jackson builds the immutable request through this constructor, because the final fields
         * have no setters. Validation then runs on the built object.
         */
        @JsonCreator
        public StaffCreateRequest(
                @JsonProperty("name") String name,
                @JsonProperty("email") String email) {
            this.name  = name;
            this.email = email;
        }
    }

    public record TempPasswordResponse(
            Long staffId,
            String email,
            String tempPassword
    ) {}

    public record StaffDto(
            Long id,
            String name,
            String email,
            String role,
            boolean active,
            boolean mustChangePassword,
            Instant createdAt,
            boolean self
    ) {
        /**
         * self is true only when the user's id equals the caller's id, for example 7 and 7. role
         * is exported as the enum constant's name.
         */
        public static StaffDto from(User u, Long currentUserId) {
            return new StaffDto(
                    u.getId(),
                    u.getName(),
                    u.getEmail(),
                    u.getRole().name(),
                    u.isActive(),
                    u.isMustChangePassword(),
                    u.getCreatedAt(),
                    u.getId().equals(currentUserId)
            );
        }
    }
}
