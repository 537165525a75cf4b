/*
 * Confirms a freshly swapped-in build after startup. Once the application is ready, it checks for
 * a pending marker file in the configured staging directory. If the file exists, it schedules one
 * cleanup 30 seconds later that deletes the pending and previous files. Both paths come from the
 * same helper, so the startup check and the cleanup resolve the same locations. The bean exists
 * only when app.update.enabled is true.
 */
package dalmelia.ccustoms.update;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@RequiredArgsConstructor
@ConditionalOnProperty(name = "app.update.enabled", havingValue = "true")
public class UpdateVerifier {

    /**
     * Seconds the app must keep running after it is ready before the swap counts as stable; if the
     * process stops earlier, the pending and previous files stay in place.
     */
    private static final long STABILITY_DELAY_SECONDS = 30;

    private final UpdateProperties properties;

    /**
     * A daemon thread keeps the still-waiting delayed task from holding the JVM open at shutdown.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "update-verifier");
        t.setDaemon(true);
        return t;
    });

    @EventListener(ApplicationReadyEvent.class)
    public void onApplicationReady() {
        Path pending = stagingFile("app.jar.pending");
        if (!Files.exists(pending)) {
            return;
        }
        log.info("[UpdateVerifier] swap 직후 부팅 감지 — {}초 후 안정화 확정 예정", STABILITY_DELAY_SECONDS);
        scheduler.schedule(this::markVerified, STABILITY_DELAY_SECONDS, TimeUnit.SECONDS);
    }

    private void markVerified() {
        Path pending = stagingFile("app.jar.pending");
        Path previous = stagingFile("app.jar.previous");
        try {
            boolean pendingDeleted = Files.deleteIfExists(pending);
            boolean previousDeleted = Files.deleteIfExists(previous);
            // Logs only when a file was actually removed, so a run that finds nothing stays quiet.
            if (pendingDeleted || previousDeleted) {
                log.info("[UpdateVerifier] 새 버전 안정화 확정 — pending={} previous={} 정리",
                        pendingDeleted, previousDeleted);
            }
        } catch (IOException e) {
            log.warn("[UpdateVerifier] 정리 중 오류 (무시): {}", e.getMessage());
        }
    }

    private Path stagingFile(String name) {
        return Paths.get(properties.getStagingDir(), name).toAbsolutePath().normalize();
    }
}
