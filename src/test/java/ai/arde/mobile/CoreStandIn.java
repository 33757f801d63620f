package ai.arde.mobile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs the Core stand-in (stubs/core/Core.java) as a child process for tests: start it, read the
 * pairing text it prints, type PC decisions on its stdin and wait for its stdout lines. The app's
 * JVM trusts the relay through the trust store that surefire's argLine in pom.xml names.
 */
final class CoreStandIn implements AutoCloseable {
    static final Path ROOT = root();

    private final Process process;
    private final Writer stdin;
    private final Thread hook;
    private final List<String> unread = new ArrayList<>();
    private String pairingJson;
    private boolean ended; // stdout reached its end: the process is gone

    CoreStandIn() throws Exception {
        process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/core/Core.java").directory(ROOT.toFile()).redirectErrorStream(true).start();
        stdin = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        hook = new Thread(process::destroyForcibly);
        Runtime.getRuntime().addShutdownHook(hook);
        Thread reader = new Thread(this::read, "core-stand-in-stdout");
        reader.setDaemon(true);
        reader.start();
        try {
            waitFor("ready", 60_000);
            synchronized (this) {
                unread.clear(); // the start-up lines; pairingJson() keeps its own
            }
        } catch (Exception failure) {
            close();
            throw failure;
        }
    }

    synchronized String pairingJson() { return pairingJson; }

    /** Types one line on the stand-in's stdin: approve, deny or revoke. */
    void command(String line) throws IOException {
        stdin.write(line + "\n");
        stdin.flush();
    }

    /** Returns the first line starting with prefix that no earlier waitFor returned. */
    synchronized String waitFor(String prefix, long ms) throws Exception {
        long deadline = System.currentTimeMillis() + ms;
        while (true) {
            for (int i = 0; i < unread.size(); i++) {
                if (unread.get(i).startsWith(prefix)) return unread.remove(i);
            }
            long left = deadline - System.currentTimeMillis();
            if (left <= 0 || ended) {
                throw new IllegalStateException("Core stand-in printed no line starting with '" + prefix
                        + "'; unread lines: " + unread);
            }
            wait(Math.min(left, 200));
        }
    }

    /** Stops the stand-in and waits until ports 47441 and 443 are free. */
    @Override public void close() throws Exception {
        process.descendants().forEach(ProcessHandle::destroyForcibly);
        process.destroy();
        if (!process.waitFor(10, TimeUnit.SECONDS)) process.destroyForcibly().waitFor();
        try {
            Runtime.getRuntime().removeShutdownHook(hook);
        } catch (IllegalStateException shuttingDown) {
            // the hook runs anyway
        }
        long deadline = System.currentTimeMillis() + 10_000;
        while (listening("127.0.0.1", 47441) || listening("localhost", 443)) {
            if (System.currentTimeMillis() > deadline) throw new IllegalStateException("Core stand-in ports still busy");
            Thread.sleep(100);
        }
    }

    private void read() {
        try (BufferedReader out = new BufferedReader(
                new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = out.readLine()) != null; ) {
                System.out.println("[core] " + line);
                synchronized (this) {
                    if (line.startsWith("pairing: {")) pairingJson = line.substring(9);
                    unread.add(line);
                    notifyAll();
                }
            }
        } catch (IOException closed) {
            // the process ended
        } finally {
            synchronized (this) {
                ended = true;
                notifyAll();
            }
        }
    }

    private static boolean listening(String host, int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), 200);
            return true;
        } catch (IOException refused) {
            return false;
        }
    }

    private static Path root() {
        for (Path dir = Path.of("").toAbsolutePath(); dir != null; dir = dir.getParent()) {
            if (Files.isRegularFile(dir.resolve("stubs/core/Core.java"))) return dir;
        }
        throw new IllegalStateException("stubs/core/Core.java not found above " + Path.of("").toAbsolutePath());
    }
}
