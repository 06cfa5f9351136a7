/*
 * Runs the gateway script as a separate JVM, and a daemon thread copies each line of its merged
 * output into a shared, locked list. start() returns only once the port accepts a TCP connection.
 * waitForRequest polls copies of that list, and stop() kills the process.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Runs the stand-in gateway (stubs/GatewayStub.java) on 127.0.0.1:8080, where config.j2me points, and keeps the request lines it logs. */
final class Gateway {
    static final int PORT = 8080;
    private final Process process;
    private final List<String> requests = new ArrayList<String>();

    private Gateway(Process process) {
        this.process = process;
    }

    static Gateway start() throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Handing the launcher a .java file runs it from source, using the same JDK as the tests.
        ProcessBuilder pb = new ProcessBuilder(java, "stubs/GatewayStub.java", String.valueOf(PORT), "stubs");
        // Merging stderr means startup errors also reach the list, so the failure message can show
        // them.
        pb.redirectErrorStream(true);
        final Gateway g = new Gateway(pb.start());
        // Draining the output keeps the child from blocking on a full pipe.
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(g.process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    synchronized (g.requests) {
                        g.requests.add(line);
                    }
                }
            } catch (Exception ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // A successful connect proves the server listens; the probe socket closes at once.
            try (Socket s = new Socket("127.0.0.1", PORT)) {
                return g;
            } catch (Exception e) {
                // Gives up early if the process died, rather than waiting the whole 30 s.
                if (!g.process.isAlive() || System.currentTimeMillis() > end) {
                    g.stop();
                    throw new IllegalStateException("the stand-in gateway did not start: " + g.requests);
                }
                Thread.sleep(100);
            }
        }
    }

    /** The request lines logged so far ("GET /path?query", with the POST body's fields and an X-Online-Host note). */
    List<String> requests() {
        synchronized (requests) {
            // Returns a copy, so callers can iterate while the reader thread keeps adding.
            return new ArrayList<String>(requests);
        }
    }

    /** Waits (bounded by MidletDriver.timeout) for a logged request line that contains every fragment; returns it. */
    String waitForRequest(String... fragments) throws InterruptedException {
        long end = System.currentTimeMillis() + MidletDriver.timeout;
        // Scans the whole log each pass, so an earlier matching line wins. With no fragments, the
        // first line matches.
        while (System.currentTimeMillis() < end) {
            for (String line : requests()) {
                boolean all = true;
                for (String f : fragments) {
                    all &= line.contains(f);
                }
                if (all) {
                    return line;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no request with " + java.util.Arrays.toString(fragments) + " in " + requests());
    }

    void stop() {
        process.destroy();
        try {
            // Waiting frees the port before the next test class starts another process.
            process.waitFor();
        } catch (InterruptedException ignored) {
        }
    }
}
