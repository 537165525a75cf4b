/*
 * Keeps the in-memory update state for the UI. It fetches a JSON manifest from a file: or HTTP
 * URL, compares its version with the running build version, and stores the result as an immutable
 * UpdateStatus in an AtomicReference. Checks run on demand and on a fixed delay. Downloads are
 * started through UpdateDownloader, whose callbacks swap in progress, READY or FAILED snapshots.
 * Each change copies the previous snapshot and changes only its own fields, so a re-check keeps
 * download progress and download callbacks keep the check results. A download requires an earlier
 * successful check, because it uses the manifest that the check stored.
 */
package dalmelia.ccustoms.update;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.info.BuildProperties;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * 자동 업데이트 점검/상태 서비스.
 *
 * <ol>
 *   <li>{@code app.update.manifest-url}에서 최신 버전 정보(JSON manifest) 폴링</li>
 *   <li>현재 빌드 버전({@link BuildProperties})과 비교</li>
 *   <li>결과를 메모리 상태({@link UpdateStatus})에 반영 — {@code mandatory} 플래그 포함</li>
 *   <li>요청 시 {@link UpdateDownloader}로 새 버전 다운로드</li>
 * </ol>
 */
@Slf4j
@Service
@ConditionalOnProperty(name = "app.update.enabled", havingValue = "true")
public class UpdateService {

    private final UpdateProperties properties;
    private final ObjectMapper objectMapper;
    private final UpdateDownloader downloader;
    /**
     * Falls back to "unknown", which compareVersions parses as 0, so any manifest version above 0
     * then counts as newer.
     */
    private final String currentVersion;
    private final HttpClient httpClient;
    private final AtomicReference<UpdateStatus> status;
    /**
     * Holds the last successfully fetched manifest; it is null until the first check succeeds and
     * is read by triggerDownload.
     */
    private final AtomicReference<UpdateManifest> latestManifest = new AtomicReference<>();

    public UpdateService(final UpdateProperties properties, final ObjectMapper objectMapper,
                         final UpdateDownloader downloader,
                         final ObjectProvider<BuildProperties> buildPropertiesProvider) {
        this.properties = properties;
        this.objectMapper = objectMapper;
        this.downloader = downloader;

        // BuildProperties — 빌드 시 생성된 /META-INF/build-info.properties 기반 (없으면 "unknown")
        final BuildProperties bp = buildPropertiesProvider.getIfAvailable();
        this.currentVersion = (bp != null) ? bp.getVersion() : "unknown";

        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .build();
        this.status = new AtomicReference<>(UpdateStatus.idle(currentVersion));
        log.info("[UpdateService] initialized — currentVersion={}, manifestUrl={}",
                currentVersion, properties.getManifestUrl());
    }

    public UpdateStatus getStatus() {
        return status.get();
    }

    /**
     * 사용자 요청으로 다운로드 트리거. 이미 진행 중이거나 완료(READY) 상태면 무시.
     *
     * <p>실제 다운로드는 백그라운드 스레드에서 수행되며 진행률은 {@code status.downloadedBytes}
     * 에 누적된다. 호출자는 즉시 반환되고 UI는 {@link #getStatus()}를 폴링한다.</p>
     */
    public synchronized void triggerDownload() {
        // The method is synchronized so two concurrent triggers cannot both pass this state check
        // and start two downloads; the callbacks update status without taking this lock.
        final UpdateStatus current = status.get();
        if (current.downloadState() == UpdateStatus.DownloadState.DOWNLOADING
                || current.downloadState() == UpdateStatus.DownloadState.READY) {
            log.debug("[UpdateService] 다운로드 트리거 무시 — 이미 {}", current.downloadState());
            return;
        }
        final UpdateManifest manifest = latestManifest.get();
        // Needs both a stored manifest and a newer version; from IDLE or FAILED a download can
        // start again.
        if (manifest == null || !current.updateAvailable()) {
            log.debug("[UpdateService] 다운로드 트리거 무시 — 새 버전 없음");
            return;
        }

        final Long totalBytes = manifest.sizeBytes();
        // Set to DOWNLOADING before submitting, so a trigger that arrives right after sees it and
        // returns; totalBytes comes from size_bytes and may be null.
        status.updateAndGet(prev -> new UpdateStatus(
                prev.currentVersion(), prev.latestVersion(),
                prev.updateAvailable(), prev.mandatory(), prev.releaseNotes(),
                UpdateStatus.DownloadState.DOWNLOADING,
                0L, totalBytes, null));

        // Progress replaces only the byte count and keeps the version fields that a concurrent
        // check may have changed.
        downloader.downloadAsync(manifest,
                downloadedBytes -> status.updateAndGet(prev -> new UpdateStatus(
                        prev.currentVersion(), prev.latestVersion(),
                        prev.updateAvailable(), prev.mandatory(), prev.releaseNotes(),
                        UpdateStatus.DownloadState.DOWNLOADING,
                        downloadedBytes, prev.totalBytes(), null)),
                path -> {
                    log.info("[UpdateService] 다운로드 완료 — 재시작 대기 (path={})", path);
                    // On success, downloadedBytes is set to totalBytes, so both are null when the
                    // manifest gave no size.
                    status.updateAndGet(prev -> new UpdateStatus(
                            prev.currentVersion(), prev.latestVersion(),
                            prev.updateAvailable(), prev.mandatory(), prev.releaseNotes(),
                            UpdateStatus.DownloadState.READY,
                            prev.totalBytes(), prev.totalBytes(),
                            null));
                },
                ex -> status.updateAndGet(prev -> new UpdateStatus(
                        prev.currentVersion(), prev.latestVersion(),
                        prev.updateAvailable(), prev.mandatory(), prev.releaseNotes(),
                        UpdateStatus.DownloadState.FAILED,
                        prev.downloadedBytes(), prev.totalBytes(), ex.getMessage())));
    }

    /**
     * 즉시 1회 점검. 결과를 메모리 상태에 반영하고 반환.
     */
    public Optional<UpdateManifest> checkForUpdate() {
        // With no URL configured, the method returns empty and leaves the status untouched.
        final String url = properties.getManifestUrl();
        if (url == null || url.isBlank()) {
            log.debug("[UpdateService] manifest-url 미설정 — 체크 스킵");
            return Optional.empty();
        }
        try {
            final UpdateManifest manifest = fetchManifest(url);
            updateStatus(manifest);
            return Optional.of(manifest);
        } catch (Exception e) {
            log.warn("[UpdateService] 업데이트 체크 실패: {}", e.getMessage());
            // Keeps the previous version info and download state and sets only the error text,
            // prefixed with a fixed label and followed by the exception message.
            status.updateAndGet(prev -> new UpdateStatus(
                    prev.currentVersion(), prev.latestVersion(),
                    prev.updateAvailable(), prev.mandatory(), prev.releaseNotes(),
                    prev.downloadState(),
                    prev.downloadedBytes(), prev.totalBytes(), "체크 실패: " + e.getMessage()));
            return Optional.empty();
        }
    }

    /**
     * 주기적 점검.
     */
    @Scheduled(initialDelay = 5_000,
            fixedDelayString = "#{${app.update.check-interval-seconds:3600} * 1000}")
    void scheduledCheck() {
        // The annotation waits 5 s after startup and then repeats with the configured seconds
        // times 1000, measured from the end of each run; for example, 3600 gives 3,600,000 ms.
        checkForUpdate();
    }

    private UpdateManifest fetchManifest(final String url) throws IOException, InterruptedException {
        // file: manifests are read without the Accept or license headers.
        if (url.startsWith("file:")) {
            try (InputStream is = new URL(url).openStream()) {
                return objectMapper.readValue(is, UpdateManifest.class);
            }
        }
        final HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(15))
                .header("Accept", "application/json")
                .GET();
        final String licenseKey = properties.getLicenseKey();
        if (licenseKey != null && !licenseKey.isBlank()) {
            builder.header("X-License-Key", licenseKey);
        }
        final HttpRequest request = builder.build();
        final HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        // Only 2xx bodies are parsed; any other code throws, and checkForUpdate turns that into an
        // error status.
        if (response.statusCode() >= 200 && response.statusCode() < 300) {
            return objectMapper.readValue(response.body(), UpdateManifest.class);
        }
        throw new IOException("manifest fetch returned " + response.statusCode());
    }

    private void updateStatus(final UpdateManifest manifest) {
        latestManifest.set(manifest);
        // Available only when the manifest version is strictly greater; for current 1.5.2 against
        // 1.6.0, 1 equals 1 and then 5 < 6, so it is true.
        final boolean available = compareVersions(currentVersion, manifest.latest()) < 0;
        // A successful check sets error to null, which replaces a message left by an earlier
        // failed check or download.
        status.updateAndGet(prev -> new UpdateStatus(
                currentVersion,
                manifest.latest(),
                available,
                manifest.mandatory(),
                manifest.releaseNotes() == null ? List.of() : manifest.releaseNotes(),
                // 다운로드 진행 상태는 보존 (재체크가 진행 중인 다운로드를 리셋하지 않도록)
                prev.downloadState(),
                prev.downloadedBytes(),
                prev.totalBytes(),
                null));

        if (available) {
            log.info("[UpdateService] 새 버전 발견: {} → {} (mandatory={})",
                    currentVersion, manifest.latest(), manifest.mandatory());
        } else {
            log.debug("[UpdateService] 최신 버전 사용 중: {}", currentVersion);
        }
    }

    /** simple semver compare — pre-release suffix(-betaN) 무시. 1.6.0-beta1 == 1.6.0 */
    static int compareVersions(String a, String b) {
        // Null is treated as "0". Missing parts count as 0, so 1.6 equals 1.6.0, and a non-numeric
        // part such as the x in 1.x also counts as 0.
        if (a == null) a = "0";
        if (b == null) b = "0";
        final String[] aParts = stripSuffix(a).split("\\.");
        final String[] bParts = stripSuffix(b).split("\\.");
        final int len = Math.max(aParts.length, bParts.length);
        for (int i = 0; i < len; i++) {
            final int aNum = i < aParts.length ? safeParseInt(aParts[i]) : 0;
            final int bNum = i < bParts.length ? safeParseInt(bParts[i]) : 0;
            if (aNum != bNum) return Integer.compare(aNum, bNum);
        }
        return 0;
    }

    private static String stripSuffix(String v) {
        // Everything from the first dash on is dropped, so 1.6.0-beta1 becomes 1.6.0.
        final int dash = v.indexOf('-');
        return dash >= 0 ? v.substring(0, dash) : v;
    }

    /**
     * Any part that is not a plain int becomes 0, including the empty part that "1..2" splits
     * into, and values too large for an int.
     */
    private static int safeParseInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
