/*
 * Downloads an update bundle on a single background daemon thread, streaming it from a file: URL
 * or over HTTP into a version-named partial file in the staging directory. While copying, it
 * hashes the data with SHA-256 and reports the running byte count. If the manifest gives a
 * non-blank expected hash that does not match, the partial file is deleted and the download fails.
 * Otherwise the file is moved atomically onto app.jar.new, replacing any previous one.
 * downloadAsync wraps the synchronous download and routes the result to either the completion or
 * the failure callback, and both run on that worker thread.
 */
package dalmelia.ccustoms.update;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.HexFormat;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.LongConsumer;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * 코드 업데이트 번들을 로컬 staging 디렉토리로 다운로드한다.
 *
 * <p>동작:</p>
 * <ol>
 *   <li>{@code app.update.staging-dir} 안의 임시 파일로 다운로드</li>
 *   <li>byte 단위 진행률 콜백 (UI 진행률 바)</li>
 *   <li>SHA-256 검증 (있으면)</li>
 *   <li>{@code app.jar.new} 로 rename 후 완료 콜백 — 실행 중인 jar 자체는 교체하지 않는다.</li>
 * </ol>
 */
@Slf4j
@Component
@ConditionalOnProperty(name = "app.update.enabled", havingValue = "true")
@RequiredArgsConstructor
public class UpdateDownloader {

    private static final int BUFFER_SIZE = 64 * 1024; // 64 KB

    private final UpdateProperties properties;

    /**
     * One thread means queued requests run one after another, never at the same time against the
     * same partial and target files; the daemon flag keeps it from holding the JVM open.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        final Thread t = new Thread(r, "update-downloader");
        t.setDaemon(true);
        return t;
    });

    /**
     * Only the connect timeout is set here; each download request adds its own 10-minute request
     * timeout.
     */
    private final HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(15))
            .build();

    /**
     * 비동기 다운로드 시작.
     *
     * @param manifest    다운로드 대상 매니페스트
     * @param onProgress  진행률 콜백 (downloadedBytes 단위)
     * @param onComplete  성공 시 staging 디렉토리 안의 .new 파일 경로
     * @param onFailure   실패 시 예외
     */
    public void downloadAsync(final UpdateManifest manifest,
                              final LongConsumer onProgress,
                              final Consumer<Path> onComplete,
                              final Consumer<Throwable> onFailure) {
        // Throwable is caught so errors also reach onFailure; an exception thrown by onComplete
        // itself also ends up in onFailure.
        executor.submit(() -> {
            try {
                final Path result = download(manifest, onProgress);
                onComplete.accept(result);
            } catch (Throwable t) {
                log.error("[UpdateDownloader] 다운로드 실패: {}", t.getMessage(), t);
                onFailure.accept(t);
            }
        });
    }

    Path download(final UpdateManifest manifest, final LongConsumer onProgress)
            throws IOException, NoSuchAlgorithmException, InterruptedException {
        // Relative paths resolve against the working directory, so the default ./data/updates
        // becomes <cwd>/data/updates.
        final Path stagingDir = Paths.get(properties.getStagingDir()).toAbsolutePath().normalize();
        Files.createDirectories(stagingDir);

        // Named after the manifest version, for example app-1.6.0.jar.downloading when latest is
        // 1.6.0.
        final Path partial = stagingDir.resolve("app-" + manifest.latest() + ".jar.downloading");
        final Path target  = stagingDir.resolve("app.jar.new");
        // Removes a partial file left by an earlier interrupted attempt, so writing starts from an
        // empty file.
        Files.deleteIfExists(partial);

        final MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        final AtomicLong written = new AtomicLong(0);

        log.info("[UpdateDownloader] 다운로드 시작 url={} → {}", manifest.downloadUrl(), partial);
        try (InputStream is = openStream(manifest.downloadUrl());
             OutputStream os = Files.newOutputStream(partial)) {
            final byte[] buf = new byte[BUFFER_SIZE];
            int read;
            // Each chunk is written, fed to the digest and added to the counter before the
            // callback, so the reported values are cumulative and only grow.
            while ((read = is.read(buf)) != -1) {
                os.write(buf, 0, read);
                sha256.update(buf, 0, read);
                final long now = written.addAndGet(read);
                if (onProgress != null) onProgress.accept(now);
            }
        }

        // SHA-256 검증 (manifest 에 있을 때만)
        final String actualSha = HexFormat.of().formatHex(sha256.digest());
        // A null or blank expected hash skips the check; case is ignored because HexFormat
        // produces lowercase hex.
        if (manifest.sha256() != null && !manifest.sha256().isBlank()
                && !manifest.sha256().equalsIgnoreCase(actualSha)) {
            Files.deleteIfExists(partial);
            throw new IOException("SHA256 mismatch — expected " + manifest.sha256() + " got " + actualSha);
        }

        // 원자적 rename
        Files.move(partial, target,
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
        log.info("[UpdateDownloader] 다운로드·검증 완료 ({} bytes) → {}", written.get(), target);
        return target;
    }

    /**
     * file: URLs are opened directly, with no headers and no status check; other URLs go through
     * the shared client and carry the license header only when one is configured.
     */
    private InputStream openStream(final String url) throws IOException, InterruptedException {
        if (url.startsWith("file:")) {
            return new URL(url).openStream();
        }
        final HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofMinutes(10))
                .GET();
        final String licenseKey = properties.getLicenseKey();
        if (licenseKey != null && !licenseKey.isBlank()) {
            builder.header("X-License-Key", licenseKey);
        }
        final HttpResponse<InputStream> resp = httpClient.send(
                builder.build(),
                HttpResponse.BodyHandlers.ofInputStream());
        // For a non-2xx code the body stream is closed before throwing; on success, the caller's
        // try-with-resources owns and closes the returned stream.
        if (resp.statusCode() < 200 || resp.statusCode() >= 300) {
            resp.body().close();
            throw new IOException("download returned " + resp.statusCode() + " for " + url);
        }
        return resp.body();
    }
}
