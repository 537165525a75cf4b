/*
 * Puts an icon with a three-item popup menu into the desktop system tray once the Spring
 * application reports ready; the bean exists only when app.tray.enabled is true, and it does
 * nothing where there is no display or no tray. The first menu item and the icon's own action open
 * the app's local URL in the default browser. That URL is built from server.port and
 * server.ssl.enabled. The second item opens a relative logs directory, and the last removes the
 * icon and exits the JVM. The trayIcon field is written only by initTray and read by shutdown, so
 * shutdown must cope with it being null.
 */
package dalmelia.ccustoms.tray;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.RenderingHints;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URI;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationContext;
import org.springframework.context.event.EventListener;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * 시스템 트레이 아이콘 + 우클릭 메뉴 서비스.
 *
 * <p>headless 환경(GUI 미지원, SystemTray 미지원)에서는 자동으로 no-op가 된다.
 * 사용자는 트레이의 우클릭 메뉴 또는 아이콘 동작(더블클릭)으로 브라우저를 연다.</p>
 *
 * <p>ApplicationReadyEvent 시 트레이 등록, 종료 메뉴 선택 시 SpringApplication.exit() 로 종료.</p>
 */
@Slf4j
@Component
@ConditionalOnProperty(name = "app.tray.enabled", havingValue = "true")
public class TrayIconService {

    private final ApplicationContext applicationContext;
    private final Environment environment;

    /**
     * Assigned only at the end of a successful setup; it stays null in headless mode, when the
     * tray is unsupported, or when building the menu or image throws before the constructor call.
     */
    private TrayIcon trayIcon;

    public TrayIconService(ApplicationContext applicationContext, Environment environment) {
        this.applicationContext = applicationContext;
        this.environment = environment;
    }

    /**
     * Runs after the context is fully started, so the property lookups and the server the URL
     * points at are ready before the icon advertises them.
     */
    @EventListener(ApplicationReadyEvent.class)
    public void initTray() {
        // Returns early with trayIcon still null.
        if (GraphicsEnvironment.isHeadless() || !SystemTray.isSupported()) {
            log.info("[Tray] SystemTray 미지원 환경 — 트레이 아이콘 생략");
            return;
        }

        try {
            // Computed once and captured by the open-item and icon listeners, so later property
            // changes do not alter the opened URL.
            final String url = buildAccessUrl();
            final SystemTray tray = SystemTray.getSystemTray();

            final PopupMenu popup = new PopupMenu();
            final MenuItem openItem = new MenuItem("Dalmelia Customs 열기");
            openItem.addActionListener(e -> openBrowser(url));
            popup.add(openItem);

            final MenuItem logItem = new MenuItem("로그 폴더 열기");
            logItem.addActionListener(e -> openLogsFolder());
            popup.add(logItem);

            popup.addSeparator();
            final MenuItem exitItem = new MenuItem("종료");
            // The tray instance is passed in so shutdown can remove the icon before the JVM exits.
            exitItem.addActionListener(e -> shutdown(tray));
            popup.add(exitItem);

            trayIcon = new TrayIcon(createIconImage(), "Dalmelia Customs — 실행 중 (" + url + ")", popup);
            // Lets the platform scale the generated 32x32 image to its own tray icon size.
            trayIcon.setImageAutoSize(true);
            trayIcon.addActionListener(e -> openBrowser(url)); // 더블클릭 → 브라우저

            tray.add(trayIcon);
            log.info("[Tray] 시스템 트레이 아이콘 등록 완료 — {}", url);
        } catch (final Exception e) {
            // Any setup failure, such as an AWTException from tray.add, is only logged, so the
            // server keeps running without a tray.
            log.warn("[Tray] 트레이 아이콘 등록 실패(무시하고 계속): {}", e.getMessage());
        }
    }

    private String buildAccessUrl() {
        final String port = environment.getProperty("server.port", "8090");
        final boolean ssl = Boolean.parseBoolean(
                environment.getProperty("server.ssl.enabled", "true"));
        return (ssl ? "https" : "http") + "://localhost:" + port;
    }

    /**
     * Does nothing when the desktop cannot browse; launch errors are logged rather than thrown
     * back into the AWT listener.
     */
    private void openBrowser(final String url) {
        try {
            if (Desktop.isDesktopSupported()
                    && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(URI.create(url));
            }
        } catch (final Exception e) {
            log.warn("[Tray] 브라우저 열기 실패: {}", e.getMessage());
        }
    }

    private void openLogsFolder() {
        try {
            // Resolved against the process working directory; when no such directory exists, the
            // action silently does nothing.
            final File logs = new File("logs");
            if (logs.isDirectory() && Desktop.isDesktopSupported()
                    && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
                Desktop.getDesktop().open(logs);
            }
        } catch (final Exception e) {
            log.warn("[Tray] 로그 폴더 열기 실패: {}", e.getMessage());
        }
    }

    /**
     * Errors while removing the icon are swallowed so that the exit still proceeds.
     */
    private void shutdown(final SystemTray tray) {
        log.info("[Tray] 사용자 요청으로 종료합니다.");
        try {
            if (trayIcon != null) {
                tray.remove(trayIcon);
            }
        } catch (final Exception ignored) {
        }
        // SpringApplication.exit closes the context and returns an exit code derived from the
        // supplied generator, here 0; System.exit then ends the JVM with that code.
        final int code = SpringApplication.exit(applicationContext, () -> 0);
        System.exit(code);
    }

    /**
     * 32x32 아이콘 — 외부 리소스 없이 코드 생성.
     */
    private Image createIconImage() {
        final int size = 32;
        final BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        final Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(0x25, 0x63, 0xEB)); // 블루 #2563EB
        g.fillOval(0, 0, size - 1, size - 1);
        g.setColor(Color.WHITE);
        g.setFont(new Font("SansSerif", Font.BOLD, 20));
        final FontMetrics fm = g.getFontMetrics();
        final String s = "C";
        // Centers the glyph horizontally; with a glyph 14 px wide, x = (32 - 14) / 2 = 9.
        final int x = (size - fm.stringWidth(s)) / 2;
        // y is the text baseline, so the line box is centered and then moved down by the ascent;
        // with height 24 and ascent 19, y = (32 - 24) / 2 + 19 = 23.
        final int y = (size - fm.getHeight()) / 2 + fm.getAscent();
        g.drawString(s, x, y);
        g.dispose();
        return img;
    }
}
