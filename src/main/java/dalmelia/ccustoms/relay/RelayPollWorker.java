package dalmelia.ccustoms.relay;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * 백그라운드 스레드에서 License Server 의 relay 큐를 long-poll 하는 폴링 워커.
 *
 * <h3>활성 조건</h3>
 * <ul>
 *   <li>{@code app.relay.pull-enabled=true} 일 때만 빈이 등록됨 ({@link ConditionalOnProperty})</li>
 * </ul>
 *
 * <h3>동작 흐름</h3>
 * <ol>
 *   <li>{@link PostConstruct} 에서 단일 데몬 스레드 기동</li>
 *   <li>무한 루프: {@code client.pull(pullWaitSeconds)} 로 long-poll 대기</li>
 *   <li>메시지 수신 시 — {@code dispatcher.dispatch(msg)} 에 위임 (ack 는 디스패처가 처리)</li>
 *   <li>메시지 없음 (204) — 즉시 재폴링</li>
 *   <li>예외 발생 시 — 60 초 back-off 후 재시도 (네트워크 일시 장애 대응)</li>
 *   <li>{@link PreDestroy} 에서 스레드 인터럽트 + 종료 대기</li>
 * </ol>
 *
 * <h3>dispatch 연동 방식</h3>
 * 이 워커는 폴링(HTTP) + 스레드 관리만 담당하며,
 * 메시지 라우팅과 ack 는 {@link RelayMessageDispatcher} 에 위임한다.
 *
 * @see RelayProperties
 * @see RelayMessageDispatcher
 */
@Slf4j
@Component
@RequiredArgsConstructor
@ConditionalOnProperty(prefix = "app.relay", name = "pull-enabled", havingValue = "true")
public class RelayPollWorker {

    private final RelayClient client;
    private final RelayMessageDispatcher dispatcher;
    private final RelayProperties props;

    /**
     * 오류 발생 시 재시도 대기 시간(초).
     */
    private static final long ERROR_BACKOFF_SECONDS = 60L;

    /** 데몬 스레드 — JVM 종료를 막지 않도록 daemon=true. */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
        // One thread pulls and also runs dispatch, so a slow handler delays the next pull and
        // messages are handled one at a time.
        Thread t = new Thread(r, "relay-poll-worker");
        t.setDaemon(true);
        return t;
    });

    /**
     * 빈 초기화 시 폴링 스레드 기동.
     *
     * <p>{@link ConditionalOnProperty} 로 이 빈 자체가 조건부 등록되므로,
     * 여기까지 도달하면 항상 {@code pull-enabled=true} 상태다.
     */
    @PostConstruct
    void start() {
        log.info("[RelayPollWorker] 시작 — pullWaitSeconds={}", props.getPullWaitSeconds());
        // execute rather than schedule: the loop runs continuously on the single thread until
        // shutdown.
        executor.execute(this::pollLoop);
    }

    /**
     * 앱 종료 시 폴링 스레드를 안전하게 중단한다.
     */
    @PreDestroy
    void stop() {
        log.info("[RelayPollWorker] 종료 요청");
        // shutdownNow interrupts the worker and makes isShutdown true. A blocked HTTP read may not
        // react to the interrupt, hence the bounded 5 s wait.
        executor.shutdownNow();
        try {
            if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                log.warn("[RelayPollWorker] 5초 내 종료 실패");
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller of stop.
            Thread.currentThread().interrupt();
        }
    }

    // -------------------------------------------------------------------------
    // 내부 폴링 루프
    // -------------------------------------------------------------------------

    /**
     * executor 가 종료될 때까지 큐를 pull 한다.
     *
     * <ul>
     *   <li>즉시 재폴링하여 Relay Server 큐를 빠르게 소진한다.</li>
     *   <li>예외 시 back-off 후 계속 진행 (루프 탈출 없음).</li>
     * </ul>
     */
    private void pollLoop() {
        // Shutdown is checked only at the top of each iteration, so an in-progress pull or
        // dispatch finishes first.
        while (!executor.isShutdown()) {
            try {
                Optional<RelayClient.RelayInboundMessage> msg =
                        client.pull(props.getPullWaitSeconds());

                // 빈 Optional — 204 No Content (메시지 없음): 즉시 재폴링
                msg.ifPresent(dispatcher::dispatch);

            } catch (Exception e) {
                // 네트워크 일시 장애 / 서버 오류 등 — 60 초 후 재시도
                log.warn("[RelayPollWorker] poll 오류 — {}초 후 재시도: {}", ERROR_BACKOFF_SECONDS, e.getMessage());
                // Any pull or dispatch failure waits 60 s before the next pull. The loop is never
                // left on error.
                sleepSilently(ERROR_BACKOFF_SECONDS);
            }
        }
    }

    /**
     * 지정 시간(초)만큼 슬립. 인터럽트 발생 시 스레드 인터럽트 플래그 복원 후 반환.
     *
     * @param seconds 슬립 시간(초)
     */
    private void sleepSilently(long seconds) {
        try {
            // An interrupt during shutdown ends the sleep early, so the loop can see isShutdown
            // without waiting out the full back-off.
            TimeUnit.SECONDS.sleep(seconds);
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        }
    }
}
