/*
 * Exposes the update service under /api/update only when app.update.enabled is true: a status
 * read, a manual check and a download trigger, each answering with the current UpdateStatus
 * snapshot.
 */
package dalmelia.ccustoms.update;

import lombok.RequiredArgsConstructor;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/update")
@ConditionalOnProperty(name = "app.update.enabled", havingValue = "true")
@RequiredArgsConstructor
public class UpdateController {

    private final UpdateService updateService;

    @GetMapping("/status")
    public UpdateStatus status() {
        return updateService.getStatus();
    }

    @PostMapping("/check")
    public UpdateStatus check() {
        updateService.checkForUpdate();
        // Read after the synchronous check returns, so it shows the new manifest data or a
        // check-failure message; the Optional from the check is dropped.
        return updateService.getStatus();
    }

    /**
     * 다운로드 트리거. 이후 진행 상태는 GET /status 로 폴링.
     */
    @PostMapping("/download")
    public UpdateStatus download() {
        updateService.triggerDownload();
        // Usually shows DOWNLOADING with 0 bytes because the transfer runs in the background; if
        // the trigger was ignored, the status is unchanged.
        return updateService.getStatus();
    }
}
