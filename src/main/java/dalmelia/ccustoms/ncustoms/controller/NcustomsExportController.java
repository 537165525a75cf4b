/*
 * Serves the NCUSTOMS export endpoints under /api/ncustoms: profile options, post codes, shipper
 * search and a temporary save with container. Each handler passes the authenticated principal to
 * resolveAdapter, which rejects anonymous calls with 401. It then calls the adapter returned by
 * the registry's requireFirst and wraps that result in a 200 response.
 */
package dalmelia.ccustoms.ncustoms.controller;

import dalmelia.ccustoms.auth.UserPrincipal;
import dalmelia.ccustoms.customsprogram.adapter.CustomsProgramAdapter;
import dalmelia.ccustoms.customsprogram.adapter.CustomsProgramRegistry;
import dalmelia.ccustoms.ncustoms.dto.CreateNcustomsContainerTempSaveRequest;
import dalmelia.ccustoms.ncustoms.dto.NcustomsContainerTempSaveResponse;
import dalmelia.ccustoms.ncustoms.dto.NcustomsProfileOptionsResponse;
import dalmelia.ccustoms.ncustoms.dto.NcustomsShipperResponse;

import jakarta.validation.Valid;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

@RestController
@RequestMapping("/api/ncustoms")
@RequiredArgsConstructor
public class NcustomsExportController {

    private final CustomsProgramRegistry adapters;

    @GetMapping("/profile-options")
    public ResponseEntity<NcustomsProfileOptionsResponse> getProfileOptions(@AuthenticationPrincipal UserPrincipal me) {
        return ResponseEntity.ok(resolveAdapter(me).getProfileOptions());
    }

    @PostMapping("/exports/temp-with-container")
    public ResponseEntity<NcustomsContainerTempSaveResponse> tempSaveWithContainer(
            @Valid @RequestBody CreateNcustomsContainerTempSaveRequest request,
            @AuthenticationPrincipal UserPrincipal me
    ) {
        // The principal's email is passed on as the login id. Both values are read before
        // resolveAdapter runs, but a null principal still ends in 401, so the adapter only
        // receives values from an authenticated user.
        Long actorUserId = me == null ? null : me.getUserId();
        String actorLoginId = me == null ? null : me.getEmail();
        return ResponseEntity.ok(resolveAdapter(me).createTempSaveWithContainer(request, actorUserId, actorLoginId));
    }

    @GetMapping("/post-codes")
    public ResponseEntity<List<String>> getPostCodes(
            @AuthenticationPrincipal UserPrincipal me
    ) {
        return ResponseEntity.ok(resolveAdapter(me).getPostCodes());
    }

    @GetMapping("/shippers")
    public ResponseEntity<List<NcustomsShipperResponse>> getShippers(
            @AuthenticationPrincipal UserPrincipal me,
            @RequestParam(defaultValue = "00") String codePrefix,
            @RequestParam(required = false) String keyword,
            @RequestParam(defaultValue = "100") Integer limit
    ) {
        return ResponseEntity.ok(resolveAdapter(me).getShippers(codePrefix, keyword, limit));
    }

    private CustomsProgramAdapter resolveAdapter(UserPrincipal me) {
        // This check runs before the registry is consulted, so an unauthenticated request fails
        // with 401 whatever the registry holds.
        if (me == null) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "로그인이 필요합니다.");
        }
        return adapters.requireFirst();
    }
}
