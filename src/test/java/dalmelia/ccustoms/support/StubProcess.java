/*
 * Launches a single-file Java program from the stubs folder as a child process on a free loopback
 * port and polls that port until it accepts connections. Once start returns, tests use url() as
 * the base address and close() to stop the process.
 */
package dalmelia.ccustoms.support;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/** Runs one of the stubs/ stand-ins (a single-file Java program) on a free loopback port. */
public final class StubProcess implements AutoCloseable {

    private final Process process;
    public final int port;

    private StubProcess(Process process, int port) {
        this.process = process;
        this.port = port;
    }

    /** {@code java stubs/<file> <port> <extra args...>}, waiting until the port answers. */
    public static StubProcess start(String stubFile, String... extraArgs) throws IOException, InterruptedException {
        int port;
        // Binding port 0 lets the OS pick a free port, and closing the socket right away releases
        // it so the child can bind it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // Uses the running JDK's own java launcher, which can run a single .java source file
        // directly, and passes the port as the child's first argument.
        List<String> cmd = new ArrayList<>(List.of(
                System.getProperty("java.home") + "/bin/java", "stubs/" + stubFile, String.valueOf(port)));
        cmd.addAll(List.of(extraArgs));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true)
                .redirectOutput(new File("target/stub-" + new File(stubFile).getName() + ".log")).start();
        // Polls up to 150 times with 100 ms pauses, about 15 seconds in all, and gives up early
        // once the child has exited.
        for (int i = 0; i < 150; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return new StubProcess(p, port);
            } catch (IOException notYet) {
                if (!p.isAlive()) break;
                Thread.sleep(100);
            }
        }
        // Kills the child on timeout so no stray process outlives the test.
        p.destroyForcibly();
        throw new IllegalStateException("stub did not start: " + stubFile);
    }

    public String url() {
        return "http://127.0.0.1:" + port;
    }

    @Override
    public void close() {
        // destroy() asks for normal termination, whereas a failed start uses destroyForcibly().
        process.destroy();
    }
}
