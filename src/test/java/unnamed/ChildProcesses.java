package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs the host (MicroEmulator's Headless) and the stand-in text server as child processes.
 */
final class ChildProcesses
{
    /**
     * The children run on the same Java as the tests.
     */
    private static final String JAVA = System.getProperty("java.home") + "/bin/java";

    /** Starts stubs/TextServer.java on the port and waits until it listens. */
    static Process startTextServer(int port) throws Exception
    {
        // A .java file given to the launcher runs as single-file source. Merged output makes the
        // first line either the listening notice or an error.
        Process server = new ProcessBuilder(JAVA, "stubs/TextServer.java", String.valueOf(port)).redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        if (line == null || !line.contains("listening")) { server.destroy(); throw new IllegalStateException("TextServer: " + line); }
        return server;
    }

    /**
     * Runs Headless with args and the silent sound device, and returns what it prints up to the first
     * line that holds marker, or all of it within 60 s. The host does not end by itself: it is ended.
     */
    static String runHost(String marker, String... args) throws Exception
    {
        String hostJar = null;
        // The last matching entry wins. With none, hostJar stays null and ProcessBuilder.start
        // throws NullPointerException.
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) { if (entry.contains("microemulator")) { hostJar = entry; } }
        List<String> command = new ArrayList<>(Arrays.asList(JAVA, "-cp", hostJar, "org.microemu.app.Headless"));
        command.addAll(Arrays.asList(args));
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        builder.environment().put("ALSA_CONFIG_PATH", new File("stubs/asound.conf").getAbsolutePath());
        Process host = builder.start();
        // A daemon timer cannot keep the test JVM alive, and killing the host ends readLine with
        // null.
        new Timer(true).schedule(new TimerTask() { public void run() { host.destroyForcibly(); } }, 60000);
        StringBuilder out = new StringBuilder();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(host.getInputStream())))
        {
            String line;
            while ((line = in.readLine()) != null)
            {
                out.append(line).append('\n');
                if (line.contains(marker)) { break; }
            }
        }
        finally { host.destroyForcibly(); }
        return out.toString();
    }
}
