package dalmelia.ccustoms.network;

import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * 최초 기동 시 자체 서명 TLS 인증서를 자동 생성.
 *
 * <p>{@code server-keystore.p12} 가 없을 때만 실행된다.
 * keytool의 {@code -ext san=...} 옵션으로 SAN을 지정한다.
 *
 * <p><b>LAN IP 자동 감지:</b> 비가상/비루프백 사설 IPv4 → SAN에 포함.
 *
 * <p>keytool 탐색 순서:
 * <ol>
 *   <li>{user.dir}/jre/bin/keytool.exe — 번들 JRE
 *   <li>JAVA_HOME/bin/keytool
 *   <li>같은 디렉터리의 java 실행파일 기준 keytool
 *   <li>PATH 내 keytool
 * </ol>
 */
public final class SelfSignedCertGenerator {

  public static final String KEYSTORE_FILE = "server-keystore.p12";
  public static final String KEY_ALIAS = "ccustoms-server";
  public static final String KEYSTORE_PASSWORD = "KEYSTORE_PASSWORD_PLACEHOLDER";
  static final String PASSWORD_FILE = "keystore-password.txt";

  private static final int VALIDITY_DAYS = 3650; // 10년
  private static final Pattern PRIVATE_IP =
      Pattern.compile(
          "^(192\\.168\\.|10\\.|172\\.(1[6-9]|2[0-9]|3[01])\\.).*");

  private SelfSignedCertGenerator() {}

  public static void ensureCertExists(Path keysDir) {
    Path keystorePath = keysDir.resolve(KEYSTORE_FILE).toAbsolutePath().normalize();
    // Existence alone decides. A keystore from an earlier run is kept even if the LAN IPs have
    // changed since, so its SAN entries are never refreshed.
    if (Files.exists(keystorePath)) {
      System.out.println("[Cert] 인증서 이미 존재 — 생성 건너뜀: " + keystorePath);
      return;
    }
    try {
      Files.createDirectories(keysDir);
      generateCert(keystorePath, keysDir);
      // This runs only after keytool exits with 0. If generateCert throws, no password file is
      // written.
      savePasswordFile(keysDir);
      System.out.println("[Cert] self-signed 인증서 생성 완료: " + keystorePath);
    } catch (IOException | InterruptedException e) {
      // 인증서 생성 실패가 서버 기동을 막지 않도록 경고만 출력
      System.err.println("[Cert] 인증서 생성 실패 — HTTP 모드로 기동합니다. 원인: " + e.getMessage());
      // Restores the interrupt flag, because catching InterruptedException clears it.
      if (e instanceof InterruptedException) {
        Thread.currentThread().interrupt();
      }
    }
  }

  private static void generateCert(Path keystorePath, Path keysDir)
      throws IOException, InterruptedException {
    String sanValue = buildSanExtension();

    // The store and key passwords are the same value, and that value is also written to
    // PASSWORD_FILE.
    List<String> cmd = new ArrayList<>(List.of(
        resolveKeytool(),
        "-genkeypair",
        "-alias",     KEY_ALIAS,
        "-keyalg",    "RSA",
        "-keysize",   "2048",
        "-validity",  String.valueOf(VALIDITY_DAYS),
        "-storetype", "PKCS12",
        "-keystore",  keystorePath.toString(),
        "-storepass", KEYSTORE_PASSWORD,
        "-keypass",   KEYSTORE_PASSWORD,
        "-dname",     "CN=ccustoms.local, O=Dalmelia, C=KR",
        "-ext",       sanValue
    ));

    System.out.println("[Cert] keytool 실행: SAN=" + sanValue);
    ProcessBuilder pb = new ProcessBuilder(cmd);
    // Merging stderr into stdout and reading it all before waitFor keeps keytool from stalling on
    // a full pipe. The same text becomes the error message on failure.
    pb.redirectErrorStream(true);
    // keystorePath is absolute, so the working directory does not change where the keystore lands.
    pb.directory(keysDir.toFile());

    Process proc = pb.start();
    byte[] output = proc.getInputStream().readAllBytes();
    int exitCode = proc.waitFor();

    if (exitCode != 0) {
      throw new IOException("keytool 종료코드=" + exitCode + " / 출력: " + new String(output));
    }
  }

  /**
   * SAN 확장 문자열 반환.
   * 예) "san=dns:ccustoms.local,dns:localhost,ip:127.0.0.1,ip:192.168.5.x"
   */
  private static String buildSanExtension() {
    List<String> entries = new ArrayList<>();
    entries.add("dns:ccustoms.local");
    entries.add("dns:localhost");
    entries.add("ip:127.0.0.1"); // 루프백은 항상 포함

    // 비가상 LAN IP 자동 감지
    for (String ip : detectPrivateIps()) {
      entries.add("ip:" + ip);
    }

    return "san=" + String.join(",", entries);
  }

  /**
   * keystore 비밀번호 파일이 없으면 생성.
   */
  private static void savePasswordFile(Path keysDir) throws IOException {
    Path pwFile = keysDir.resolve(PASSWORD_FILE);
    // An existing password file is never overwritten.
    if (!Files.exists(pwFile)) {
      Files.writeString(pwFile, KEYSTORE_PASSWORD);
    }
  }

  /**
   * keytool 실행파일 경로 탐색.
   * <ol>
   *   <li>{user.dir}/jre/bin/keytool.exe (번들 JRE)
   *   <li>JAVA_HOME/bin/keytool / keytool.exe
   *   <li>실행 중인 java 실행파일과 같은 bin 디렉터리의 keytool / keytool.exe
   *   <li>PATH 내 keytool
   * </ol>
   */
  private static String resolveKeytool() {
    // 1. 번들 JRE
    String appHome = System.getProperty("user.dir", ".");
    // Only the .exe name is checked, so this step finds nothing on a non-Windows layout.
    File bundled = new File(appHome, "jre/bin/keytool.exe");
    if (bundled.exists()) {
      return bundled.getAbsolutePath();
    }

    // 2. JAVA_HOME
    String javaHome = System.getenv("JAVA_HOME");
    if (javaHome != null && !javaHome.isBlank()) {
      File kt = new File(javaHome, "bin/keytool");
      if (kt.exists()) return kt.getAbsolutePath();
      File ktWin = new File(javaHome, "bin/keytool.exe");
      if (ktWin.exists()) return ktWin.getAbsolutePath();
    }

    // 3. 현재 실행 중인 java와 같은 bin 디렉터리
    String javaExecutable = ProcessHandle.current().info().command().orElse("");
    // command() can be empty, and then the search falls through to PATH.
    if (!javaExecutable.isBlank()) {
      File javaFile = new File(javaExecutable);
      File keytoolFile = new File(javaFile.getParentFile(), "keytool");
      if (keytoolFile.exists()) return keytoolFile.getAbsolutePath();
      File keytoolWin = new File(javaFile.getParentFile(), "keytool.exe");
      if (keytoolWin.exists()) return keytoolWin.getAbsolutePath();
    }

    // 4. PATH
    return "keytool";
  }

  /**
   * 비가상 / 비루프백 IPv4 사설 주소 목록 반환.
   */
  private static List<String> detectPrivateIps() {
    List<String> ips = new ArrayList<>();
    try {
      for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
        // There is no name-based adapter filter here. Adapters that do not report isVirtual()
        // still add their addresses.
        if (ni.isLoopback() || !ni.isUp() || ni.isVirtual()) continue;
        for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
          if (!(addr instanceof Inet4Address)) continue;
          String ip = addr.getHostAddress();
          // Every matching address on every interface is added, without removing duplicates.
          if (PRIVATE_IP.matcher(ip).matches()) ips.add(ip);
        }
      }
    } catch (SocketException e) {
      // On failure the addresses collected so far are returned. The certificate is still made with
      // the fixed entries.
      System.err.println("[Cert] LAN IP 감지 실패: " + e.getMessage());
    }
    return ips;
  }

}
