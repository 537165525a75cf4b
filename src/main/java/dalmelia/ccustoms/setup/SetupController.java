/*
 * REST endpoints for the first-run setup wizard: one status read plus four setup steps, each
 * delegating to SetupService. The status call merges the service's flags and chosen authority with
 * every authority the router lists. The license, activation and authority steps map the service's
 * success flag to 200 or 400 and send the same body either way. Admin creation validates the
 * request first and answers 201.
 */
package dalmelia.ccustoms.setup;

import dalmelia.ccustoms.authority.CustomsAuthorityRouter;

import jakarta.validation.Valid;
import jakarta.validation.constraints.Email;
import jakarta.validation.constraints.NotBlank;

import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 최초 설정 마법사 API — 계정이 없을 때 쓰이므로 토큰 없이 열려 있다.
 * 거절된 단계는 400 과 함께 사유(reason)를 돌려준다.
 */
@RestController
@RequestMapping("/api/setup")
@RequiredArgsConstructor
public class SetupController {

    private final SetupService setupService;
    private final CustomsAuthorityRouter customsAuthorityRouter;

    @GetMapping("/status")
    public SetupStatusResponse status() {
        // authorities always lists every entry from the router, whether or not an authority has
        // been chosen yet.
        return new SetupStatusResponse(
                setupService.isInitialized(),
                setupService.hasAdmin(),
                setupService.getCustomsAuthority(),
                customsAuthorityRouter.listAll());
    }

    @PostMapping("/license-key")
    public ResponseEntity<LicenseKeyResponse> applyLicenseKey(@RequestBody LicenseKeyRequest request) {
        LicenseKeyResponse response = setupService.applyLicenseKey(request.licenseKey());
        // Failure comes back through the success flag rather than an exception. This lets the
        // reason text reach the client together with the 400.
        return ResponseEntity.status(response.success() ? HttpStatus.OK : HttpStatus.BAD_REQUEST).body(response);
    }

    @PostMapping("/activate")
    public ResponseEntity<ActivateResponse> activate(@RequestBody ActivateRequest request) {
        ActivateResponse response = setupService.activate(request.email(), request.password());
        return ResponseEntity.status(response.success() ? HttpStatus.OK : HttpStatus.BAD_REQUEST).body(response);
    }

    @PostMapping("/customs-authority")
    public ResponseEntity<AuthorityResponse> setCustomsAuthority(@RequestBody AuthorityRequest request) {
        AuthorityResponse response = setupService.setCustomsAuthority(request.name());
        return ResponseEntity.status(response.success() ? HttpStatus.OK : HttpStatus.BAD_REQUEST).body(response);
    }

    @PostMapping("/admin")
    public ResponseEntity<Map<String, Boolean>> createAdmin(@Valid @RequestBody CreateAdminRequest request) {
        setupService.createAdmin(request.name(), request.email(), request.password());
        return ResponseEntity.status(HttpStatus.CREATED).body(Map.of("success", true));
    }

    // ── 요청/응답 DTO ────────────────────────────────────────────────

    public record SetupStatusResponse(
            boolean initialized,
            boolean hasAdmin,
            String customsAuthority,
            List<CustomsAuthorityRouter.AuthorityInfo> authorities) {}

    /**
     * This request and the next two carry no validation annotations, so blank or null values go to
     * the service unchecked.
     */
    public record LicenseKeyRequest(String licenseKey) {}

    public record ActivateRequest(String email, String password) {}

    public record AuthorityRequest(String name) {}

    public record CreateAdminRequest(
            @NotBlank(message = "이름을 입력하세요.") String name,
            @NotBlank(message = "이메일을 입력하세요.") @Email(message = "올바른 이메일 형식이 아닙니다.") String email,
            @NotBlank(message = "비밀번호를 입력하세요.") String password) {}

    public record LicenseKeyResponse(boolean success, String reason) {}

    /**
     * Carries company and role details next to success and reason. The controller itself reads
     * only success.
     */
    public record ActivateResponse(boolean success, String reason, String companyName, String businessNo,
                                   String ceoName, String memberType, String role) {}

    /**
     * Echoes the authority name together with the outcome. The status code again follows success.
     */
    public record AuthorityResponse(boolean success, String name, String reason) {}
}
