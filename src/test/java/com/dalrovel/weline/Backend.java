package com.dalrovel.weline;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Test helper: the backend stand-in (stubs/server/server.py), started once per test JVM on a free local port. The
 * app reads its REST base URL and crash-log URL from the system properties set here, before any app class loads.
 */
public final class Backend {

    private Backend() {}

    public static String start() throws Exception {
        return BackendListener.startServer();
    }

    /** What the stand-in has written to its log so far. */
    public static List<String> log() throws Exception {
        return Files.readAllLines(new File(System.getProperty("weline.serverlog")).toPath());
    }

    /** The last sign-in code the stand-in "texted" to this phone (read from its log). */
    public static String smsCode(String phone) throws Exception {
        Pattern pt = Pattern.compile("SMS to \\+" + phone + ": your code is (\\d+)");
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            List<String> lines = log();
            for (int i = lines.size() - 1; i >= 0; i--) {
                Matcher m = pt.matcher(lines.get(i));
                if (m.find()) return m.group(1);
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no code texted to " + phone);
    }

    public static boolean logHas(String text) throws Exception {
        for (String l : log()) if (l.contains(text)) return true;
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

    /**
     * Signs a phone in on the stand-in as that phone's own app would (code, then confirm) and returns {key, uid}.
     * Used for the other party of a test, and to store a session before MainActivity starts.
     */
    public static String[] signIn(String phone) throws Exception {
        get("/profile/sms_login_code?phone=" + phone + "&device_id=test");
        String reply = get("/profile/sms_login_confirm?phone=" + phone + "&code=" + smsCode(phone)
                + "&device=android&language=en&phone_model=test");
        com.google.gson.JsonObject r = new com.google.gson.JsonParser().parse(reply).getAsJsonObject()
                .getAsJsonObject("response");
        return new String[] {r.get("key").getAsString(),
                r.getAsJsonObject("user").get("uid").getAsString()};
    }

    /** Signs the app's own user in on the stand-in and stores the session where LoginActivity stores it. */
    public static int signInApp(String phone) throws Exception {
        drain();
        String[] s = signIn(phone);
        com.dalrovel.weline.tools.ProfileMgr.set(null);   // as in a fresh process: no profile cached yet
        com.dalrovel.weline.tools.PrefStorage.getInstance(org.robolectric.RuntimeEnvironment.getApplication())
                .setup(s[0], Integer.parseInt(s[1]));
        return Integer.parseInt(s[1]);
    }

    /**
     * Lets answers still on their way to a screen of the previous test arrive first (that screen is gone, so what they
     * touch may fail: that belongs to the previous test, not to this one).
     */
    public static void drain() throws Exception {
        long end = System.currentTimeMillis() + 800;
        while (System.currentTimeMillis() < end) {
            try {
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            } catch (RuntimeException late) {
                // an answer for a screen of the previous test
            }
            Thread.sleep(20);
        }
    }

    private static final List<Object> STARTED = new java.util.ArrayList<Object>();

    /**
     * Starts MainActivity as LoginActivity does once a session is stored. Call closeAll() after the test.
     */
    public static MainActivity startMain() {
        org.robolectric.android.controller.ActivityController<MainActivity> c =
                org.robolectric.Robolectric.buildActivity(MainActivity.class).setup();
        STARTED.add(c);
        return c.get();
    }

    /** Hands an intent to the last started MainActivity, as the system does for a singleTop activity. */
    public static void newIntent(android.content.Intent intent) {
        ((org.robolectric.android.controller.ActivityController<?>) STARTED.get(STARTED.size() - 1)).newIntent(intent);
    }

    public static void closeAll() {
        for (Object c : STARTED) {
            try {
                ((org.robolectric.android.controller.ActivityController<?>) c).pause().stop().destroy();
            } catch (IllegalStateException alreadyGone) {
                // recreated or finished by the test itself
            }
        }
        STARTED.clear();
    }

    /** Runs the main looper until the condition holds (Retrofit answers on its own threads), at most 15 s. */
    public static void await(Condition c) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!c.ok()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            // The looper's clock moves along with the wait, so posted delays come due too.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    public interface Condition {
        boolean ok() throws Exception;
    }
}
