/*
 * Starts the backend server process once per JVM from surefire's run listener and publishes its
 * URLs as system properties. startServer may also be called directly; later calls return the URL
 * that is already set.
 */
package com.dalrovel.weline;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import java.io.File;
import java.nio.file.Files;

/**
 * Starts the backend stand-in (stubs/server/server.py) on a free local port before any test runs (surefire's listener,
 * outside Robolectric's sandboxes), and points the app's settings at it through system properties.
 */
public class BackendListener extends RunListener {

    @Override
    public void testRunStarted(Description description) throws Exception {
        startServer();
    }

    public static synchronized String startServer() throws Exception {
        // weline.api is the guard here, so it is the last property set.
        if (System.getProperty("weline.api") != null) return System.getProperty("weline.api");
        File data = Files.createTempDirectory("weline-server").toFile();
        File log = new File(data, "server.log");
        // Port 0 lets the server pick a free port, which it reports as a "PORT n" line in the log.
        final Process p = new ProcessBuilder("python3", "stubs/server/server.py", "--port", "0", "--data", data.getPath())
                .redirectErrorStream(true).redirectOutput(log).start();
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() { p.destroy(); }
        });
        // Set before the wait, so the log can be read while the server starts.
        System.setProperty("weline.serverlog", log.getPath());
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            for (String line : Files.readAllLines(log.toPath())) {
                if (line.startsWith("PORT ")) {
                    String url = "http://127.0.0.1:" + line.substring(5).trim();
                    System.setProperty("weline.crashlog", url + "/android_log/upload.php");
                    System.setProperty("weline.api", url);
                    return url;
                }
            }
            Thread.sleep(50);
        }
        throw new IllegalStateException("the backend stand-in did not start");
    }
}
