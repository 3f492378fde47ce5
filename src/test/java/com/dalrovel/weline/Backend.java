package com.dalrovel.weline;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Test helper: the backend stand-in (stubs/server/server.py), started once per test JVM on a free local port. The
 * app reads its REST base URL and crash-log URL from the system properties set here, before any app class loads.
 */
public final class Backend {

    private static final List<String> LOG = new ArrayList<String>();
    private static String url;

    private Backend() {}

    public static synchronized String start() throws Exception {
        if (url != null) return url;
        File data = Files.createTempDirectory("weline-server").toFile();
        Process p = new ProcessBuilder("python3", "stubs/server/server.py", "--port", "0", "--data", data.getPath())
                .redirectErrorStream(true).start();
        final BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
        String first = out.readLine();
        if (first == null || !first.startsWith("PORT ")) throw new IllegalStateException("server did not start: " + first);
        url = "http://127.0.0.1:" + first.substring(5).trim();
        Thread reader = new Thread() {
            @Override
            public void run() {
                try {
                    for (String line; (line = out.readLine()) != null; ) {
                        synchronized (LOG) { LOG.add(line); LOG.notifyAll(); }
                    }
                } catch (Exception ignored) {
                }
            }
        };
        reader.setDaemon(true);
        reader.start();
        final Process proc = p;
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() { proc.destroy(); }
        });
        System.setProperty("weline.api", url);
        System.setProperty("weline.crashlog", url + "/android_log/upload.php");
        return url;
    }

    /** The last sign-in code the stand-in "texted" to this phone (read from its log). */
    public static String smsCode(String phone) throws Exception {
        Pattern pt = Pattern.compile("SMS to \\+" + phone + ": your code is (\\d+)");
        long end = System.currentTimeMillis() + 10000;
        synchronized (LOG) {
            while (System.currentTimeMillis() < end) {
                for (int i = LOG.size() - 1; i >= 0; i--) {
                    Matcher m = pt.matcher(LOG.get(i));
                    if (m.find()) return m.group(1);
                }
                LOG.wait(200);
            }
        }
        throw new AssertionError("no code texted to " + phone);
    }

    public static boolean logHas(String text) {
        synchronized (LOG) {
            for (String l : LOG) if (l.contains(text)) return true;
        }
        return false;
    }

    /** A plain GET to the stand-in, as another user's phone would send it; returns the JSON reply. */
    public static String get(String pathAndQuery) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(start() + pathAndQuery).openConnection();
        InputStream in = c.getInputStream();
        java.util.Scanner s = new java.util.Scanner(in, "UTF-8").useDelimiter("\\A");
        String body = s.hasNext() ? s.next() : "";
        in.close();
        return body;
    }

    /** Idles the main looper until the condition holds (Retrofit answers on its own threads), at most 15 s. */
    public static void await(Condition c) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!c.ok()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    public interface Condition {
        boolean ok() throws Exception;
    }
}
