package dalmelia.ccustoms.network;

import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 시스템 접근 URL 조회 API.
 *
 * - GET /api/system/access-url   접속 URL 정보 반환
 * - GET /api/system/staff-shortcut  직원용 .url 바로가기 파일 다운로드
 *
 * 직원이 접속할 URL을 앱 내에서 확인할 수 있도록 한다.
 */
@Slf4j
@RestController
@RequestMapping("/api/system")
public class SystemAccessController {

  /**
   * This is the same range as SelfSignedCertGenerator.PRIVATE_IP. The certificate SAN only ever
   * lists addresses that match it.
   */
  private static final Pattern PRIVATE_IP_PATTERN =
      Pattern.compile("^(192\\.168\\.|10\\.|172\\.(1[6-9]|2[0-9]|3[01])\\.).*");

  @Value("${server.port:8090}")
  private int serverPort;

  @Value("${app.mdns.enabled:false}")
  private boolean mdnsEnabled;

  @Value("${app.mdns.hostname:ccustoms}")
  private String mdnsHostname;

  @Value("${server.ssl.enabled:true}")
  private boolean sslEnabled;

  /** 경로 탐지용 UDP connect 대상 (패킷은 보내지 않음). */
  @Value("${app.network.route-probe-host:8.8.8.8}")
  private String routeProbeHost;

  /**
   * 직원용 접속 URL 정보 반환.
   *
   * <p>IP 직접 접속과 mDNS 호스트명 접속 두 가지를 모두 제공한다.
   * mDNS 비활성화 시 mdnsUrl 은 null.
   *
   * @return AccessUrlResponse
   */
  @GetMapping("/access-url")
  public AccessUrlResponse accessUrl() {
    String scheme = sslEnabled ? "https" : "http";
    String lanIp = detectLanIp();

    // null when neither detection step finds a private IPv4 address.
    String accessUrl = lanIp != null ? scheme + "://" + lanIp + ":" + serverPort : null;
    String mdnsUrl = mdnsEnabled ? scheme + "://" + mdnsHostname + ".local:" + serverPort : null;

    return new AccessUrlResponse(lanIp, accessUrl, mdnsUrl, serverPort);
  }

  /**
   * 직원용 .url 바로가기 파일 다운로드.
   *
   * <p>Windows Internet Shortcut 형식으로 반환한다.
   * Content-Type: application/internet-shortcut
   * Content-Disposition: attachment; filename*=UTF-8''Dalmelia%20Customs%20%EC%A7%81%EC%9B%90%EC%9A%A9.url
   *
   * @param prefer mdns 또는 ip
   * @return .url 파일 바이트
   */
  @GetMapping("/staff-shortcut")
  public ResponseEntity<byte[]> staffShortcut(@RequestParam(defaultValue = "mdns") String prefer) {
    String targetUrl = resolveShortcutUrl(prefer);

    // Windows Internet Shortcut 형식
    String content = "[InternetShortcut]\r\nURL=" + targetUrl + "\r\nIconIndex=0\r\n";
    byte[] body = content.getBytes(StandardCharsets.UTF_8);

    return ResponseEntity.ok()
        .contentType(MediaType.parseMediaType("application/internet-shortcut"))
        .header(
            HttpHeaders.CONTENT_DISPOSITION,
            "attachment; filename*=UTF-8''Dalmelia%20Customs%20%EC%A7%81%EC%9B%90%EC%9A%A9.url")
        .body(body);
  }

  /**
   * 바로가기 URL 해석.
   * prefer=ip 이면 IP 직접 접속 우선, 그 외에는 mDNS 우선(폴백: IP).
   */
  private String resolveShortcutUrl(String prefer) {
    String scheme = sslEnabled ? "https" : "http";

    // Any other value, including a misspelled one, takes the mDNS path. prefer=ip with no LAN IP
    // also falls through to mDNS and then to localhost.
    if ("ip".equals(prefer)) {
      String lanIp = detectLanIp();
      if (lanIp != null) {
        return scheme + "://" + lanIp + ":" + serverPort;
      }
    }

    // 기본: mDNS 우선
    if (mdnsEnabled) {
      return scheme + "://" + mdnsHostname + ".local:" + serverPort;
    }

    // mDNS 비활성화 또는 IP 폴백
    String lanIp = detectLanIp();
    // The localhost fallback only works from the server computer itself.
    return lanIp != null
        ? scheme + "://" + lanIp + ":" + serverPort
        : scheme + "://localhost:" + serverPort;
  }

  /**
   * 현재 LAN IP 탐지.
   *
   * <p><b>1차:</b> UDP 소켓을 app.network.route-probe-host (기본 8.8.8.8)로 connect 해 OS가 선택한 로컬 주소를 읽는다.
   * UDP connect 는 패킷을 보내지 않으므로 실제 통신은 일어나지 않는다.
   *
   * <p><b>2차 폴백:</b> 인터페이스 스캔 — 이름 기반 가상 어댑터 제외.
   *
   * @return LAN IP 문자열 또는 null
   */
  private String detectLanIp() {
    // 1차: UDP 소켓 route 기반
    try (DatagramSocket socket = new DatagramSocket()) {
      // Connecting a UDP socket only picks a route and sends no datagram. The port just has to be
      // valid.
      socket.connect(InetAddress.getByName(routeProbeHost), 10002);
      InetAddress local = socket.getLocalAddress();
      // Without a route the local address can be the wildcard address, so it is rejected here.
      if (local instanceof Inet4Address
          && !local.isLoopbackAddress()
          && !local.isAnyLocalAddress()) {
        String ip = local.getHostAddress();
        // A routed address outside the private range, such as a public or VPN address, falls
        // through to the interface scan.
        if (PRIVATE_IP_PATTERN.matcher(ip).matches()) {
          return ip;
        }
      }
    } catch (Exception e) {
      log.debug("[SystemAccess] route 기반 IP 조회 실패 — 인터페이스 스캔으로 폴백: {}", e.getMessage());
    }

    // 2차 폴백: 인터페이스 스캔
    try {
      for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
        if (ni.isLoopback() || !ni.isUp() || ni.isVirtual()) {
          continue;
        }
        // isVirtual() is true only for subinterfaces, so name matching is what excludes Hyper-V,
        // WSL, Docker and VPN adapters.
        if (isVirtualAdapter(ni)) {
          continue;
        }
        for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
          if (!(addr instanceof Inet4Address)) {
            continue;
          }
          String ip = addr.getHostAddress();
          if (PRIVATE_IP_PATTERN.matcher(ip).matches()) {
            // The first match wins, so the result depends on the order in which the OS lists the
            // interfaces.
            return ip;
          }
        }
      }
    } catch (SocketException e) {
      log.warn("[SystemAccess] LAN IP 조회 실패: {}", e.getMessage());
    }
    return null;
  }

  /**
   * 가상 어댑터 이름 기반 추가 필터.
   *
   * @return true = 가상 어댑터 (제외 대상)
   */
  private boolean isVirtualAdapter(NetworkInterface ni) {
    // Concatenation turns a null display name into "null", so this never throws.
    String name = (ni.getDisplayName() + " " + ni.getName()).toLowerCase();
    return name.contains("virtual")
        || name.contains("vethernet")
        || name.contains("hyper-v")
        || name.contains("vmware")
        || name.contains("virtualbox")
        || name.contains("vbox")
        || name.contains("wsl")
        || name.contains("docker")
        || name.contains("loopback")
        || name.contains("tap-")
        || name.contains("tunnel")
        || name.contains("vpn");
  }

  /**
   * 접속 URL 응답 레코드.
   *
   * @param lanIp     로컬 LAN IP (예: 192.168.5.8), 없으면 null
   * @param accessUrl IP 직접 접속 URL (예: https://192.168.5.8:8090), 없으면 null
   * @param mdnsUrl   mDNS 호스트명 접속 URL (예: https://ccustoms.local:8090), 비활성화 시 null
   * @param port      서버 포트
   */
  public record AccessUrlResponse(String lanIp, String accessUrl, String mdnsUrl, int port) {}
}
