/*
 * Immutable snapshot of the version check and download progress returned to the UI; the services
 * replace the whole record instead of changing fields.
 */
package dalmelia.ccustoms.update;

import java.util.List;

/**
 * 자동 업데이트 상태 (UI 노출용).
 *
 * <p>다운로드 진행 상태는 downloadState / downloadedBytes / totalBytes 로 표현한다.</p>
 */
public record UpdateStatus(
        String currentVersion,
        String latestVersion,
        boolean updateAvailable,
        boolean mandatory,
        List<String> releaseNotes,
        DownloadState downloadState,
        Long downloadedBytes,
        Long totalBytes,
        String error
) {
    public enum DownloadState { IDLE, DOWNLOADING, READY, FAILED }

    /**
     * Starting state, with latestVersion equal to currentVersion, no notes, IDLE, and null byte
     * counts and error.
     */
    public static UpdateStatus idle(String currentVersion) {
        return new UpdateStatus(currentVersion, currentVersion, false, false,
                List.of(), DownloadState.IDLE, null, null, null);
    }
}
