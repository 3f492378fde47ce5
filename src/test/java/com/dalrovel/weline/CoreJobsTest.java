/*
 * Robolectric tests of app-wide jobs of the main screen, run against Backend: the crash handler,
 * the PIN lock, taps on tags, push registration and notifications, a refused key, a locale change
 * and the test menu. Each test signs in through Backend and starts MainActivity. It then drives
 * the screen and waits with Backend.await until a view, a toast or a line in Backend's request log
 * shows the result. close calls Backend.closeAll after every test, so no activity carries over to
 * the next one, and awaitFragment polls MainScreenTest.current for the fragment on show.
 */
package com.dalrovel.weline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.widget.EditText;

import com.dalrovel.weline.fragments.StubFragment;
import com.dalrovel.weline.fragments.posts.PostFragment;
import com.dalrovel.weline.fragments.profile.ProfileFragment;
import com.dalrovel.weline.tools.PrefStorage;
import com.dalrovel.weline.tools.TagSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CoreJobsTest {

    /**
     * Runs after each test, pass or fail, so the next test does not find a MainActivity that this
     * one started.
     */
    @org.junit.After
    public void close() {
        Backend.closeAll();
    }

    private static MainActivity startMain() {
        return Backend.startMain();
    }

    /**
     * Blocks until the fragment that MainScreenTest.current reports for main is an instance of
     * cls; the polling and any time limit belong to Backend.await.
     */
    private static void awaitFragment(final MainActivity main, final Class<?> cls) throws Exception {
        Backend.await(new Backend.Condition() {
            public boolean ok() { return cls.isInstance(MainScreenTest.current(main)); }
        });
    }

    /** J1: an uncaught exception leaves its trace under weline_log and reaches the crash-log upload. */
    @Test
    public void crashHandlerWritesAndUploadsTheTrace() throws Exception {
        // Calls the installed default handler directly rather than throwing, so the test thread
        // survives while the handler writes its trace and makes the request the log check below
        // looks for.
        Thread.getDefaultUncaughtExceptionHandler()
                .uncaughtException(Thread.currentThread(), new IllegalStateException("crash-for-test"));
        // listFiles returns null when the folder does not exist, hence the null check before the
        // length test.
        File[] traces = new File(Environment.getExternalStorageDirectory(), "weline_log").listFiles();
        assertTrue(traces != null && traces.length > 0);
        assertTrue(Backend.logHas("crash log"));
    }

    /** J6: a set PIN locks the main screen until it is entered; "forgot" signs out and restarts at the launcher. */
    @Test
    public void pinLocksUntilEnteredAndForgotSignsOut() throws Exception {
        Backend.signInApp("15554000001");
        Application app = RuntimeEnvironment.getApplication();
        // The PIN and its enabled flag are both stored before MainActivity starts, because the
        // lock is looked up by the PinFragment tag right after start.
        PrefStorage.getInstance(app).setPin("1234");
        PrefStorage.getInstance(app).setPinEnabled(true);

        MainActivity main = startMain();
        DialogFragment pin = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("PinFragment");
        assertTrue(pin.getDialog().isShowing());
        // The dialog count is taken before Back, so the check below proves that Back added exactly
        // one dialog rather than closing the PIN dialog.
        int shown = ShadowDialog.getShownDialogs().size();
        // A Dialog treats Back as pressed only when it sees the down event and then the up event,
        // so both are sent.
        pin.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        pin.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());   // one "Close the app?"
        ShadowDialog.getLatestDialog().dismiss();
        // A wrong PIN must leave the lock showing.
        typePin(pin, "0000");
        assertTrue(pin.getDialog().isShowing());
        typePin(pin, "1234");
        // After the right PIN the fragment is dismissed, so getDialog returns null.
        assertNull(pin.getDialog());

        // Starts the screen from scratch; the stored PIN still holds, so the lock shows again.
        Backend.closeAll();
        main = startMain();
        pin = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("PinFragment");
        pin.getDialog().findViewById(R.id.pin_tv_forgot).performClick();
        SignInTest.clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        assertNull(PrefStorage.getInstance(app).getUserKey());
        assertEquals(HelloActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Puts one character of value in each of the four boxes, so value needs at least four
     * characters. The main looper is then idled, so work posted by the text changes runs before
     * the caller asserts.
     */
    private static void typePin(DialogFragment pin, String value) {
        int[] ids = {R.id.pin_et_1, R.id.pin_et_2, R.id.pin_et_3, R.id.pin_et_4};
        for (int i = 0; i < 4; i++) {
            ((EditText) pin.getDialog().findViewById(ids[i])).setText(value.substring(i, i + 1));
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** J7: a tap on a #hashtag in a post opens the News feed filtered by it; an @mention opens that profile. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)   // text laid out as on a phone, for the tap on the tag
    public void tagTapsOpenHashtagFeedAndProfile() throws Exception {
        // bob[0] is the second user's key and bob[1] his uid; the span below uses the uid.
        Backend.signInApp("15554000002");
        String[] bob = Backend.signIn("15554000003");
        // %23 is the URL-encoded '#', so the post text reads '#breezy day' and carries the tag
        // breezy.
        Backend.get("/post/create?key=" + bob[0] + "&text=%23breezy+day&tags=breezy");
        final MainActivity main = NewsTest.openNews(null);
        Backend.await(new Backend.Condition() {
            public boolean ok() { return NewsTest.posts(NewsTest.page(main, 0)) > 0; }
        });
        // The feed filter shows only as the hashtag request in Backend's log, which the wait below
        // looks for.
        NewsTest.tapText(NewsTest.page(main, 0), 0, 2);   // on "#breezy"
        Backend.await(new Backend.Condition() {
            public boolean ok() throws Exception { return Backend.logHas("hashtag=breezy"); }
        });

        // The @mention span is built and clicked directly, not tapped in text; the waits below
        // expect it to open the profile for bob's uid.
        new TagSpan(false, "@Bob", Integer.parseInt(bob[1])).onClick(main.findViewById(R.id.container));
        awaitFragment(main, ProfileFragment.class);
        final String bobUid = bob[1];
        Backend.await(new Backend.Condition() {
            public boolean ok() throws Exception { return Backend.logHas("uid=" + bobUid); }
        });
    }

    /** J8: the push token reaches the backend; a push shows a notification; tapping an older one opens its post. */
    @Test
    public void pushRegistersNotifiesAndOpensThePost() throws Exception {
        // me[1] holds the app user's uid as a String, the type the friend push puts in its extras
        // below.
        String[] me = {null, String.valueOf(Backend.signInApp("15554000004"))};
        String key = PrefStorage.getInstance(RuntimeEnvironment.getApplication()).getUserKey();
        MainActivity main = startMain();

        // Starting MainActivity started a service; running its intent through GCMIntentService
        // sends the push token, and the wait looks for it in the log.
        Intent registration = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildIntentService(GCMIntentService.class, registration).create().handleIntent();
        Backend.await(new Backend.Condition() {
            public boolean ok() throws Exception { return Backend.logHas("push_token="); }
        });

        // Two posts by the app's user; each push below names one of them by post_id, and the older
        // post's notification is opened later.
        String first = postId(Backend.get("/post/create?key=" + key + "&text=first&enable_location=0"));
        String second = postId(Backend.get("/post/create?key=" + key + "&text=second&enable_location=0"));
        push("40", first);
        push("40", second);
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // Two pushes of the same type give two notifications, so the second push does not replace
        // the first.
        assertEquals(2, shadowOf(nm).getAllNotifications().size());

        // The friends counter on the main tabs; after the type 20 push below it must read 1.
        final android.widget.TextView friendsBadge = (android.widget.TextView) main.findViewById(R.id.counter_friends);
        Intent friendPush = new Intent("com.google.android.c2dm.intent.RECEIVE");
        friendPush.putExtra("type", "20");
        friendPush.putExtra("uid", me[1]);
        friendPush.putExtra("message", "Someone wants to be friends");
        Robolectric.buildIntentService(GCMIntentService.class, friendPush).create().handleIntent();
        Backend.await(new Backend.Condition() {
            public boolean ok() { return "1".equals(friendsBadge.getText().toString()); }
        });
        assertEquals(3, shadowOf(nm).getAllNotifications().size());

        // Id 4400 is expected to hold the older post's notification, since tapping it must request
        // post_id of first.
        Notification older = shadowOf(nm).getNotification(4400);
        assertNotNull(older);
        // send fires the PendingIntent; Robolectric records the activity start, and
        // Backend.newIntent hands it to the running screen.
        older.contentIntent.send();
        Intent tap = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Backend.newIntent(tap);
        awaitFragment(main, PostFragment.class);
        assertTrue(Backend.logHas("post_id=" + first));

        // Opens the friend notification and switches to the map tab at once, so the profile
        // opening and the tab change overlap; the map fragment must end up current.
        shadowOf(nm).getNotification(com.dalrovel.weline.tools.NotificationMgr.NID_FRIENDS).contentIntent.send();
        Backend.newIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());   // a profile
        main.findViewById(R.id.main_tabs_map).performClick();   // and another tab at once
        awaitFragment(main, com.dalrovel.weline.fragments.map.GMapFragment.class);
    }

    /** J8: a push's post that arrives after the user left the main screen opens without a crash. */
    @Test
    public void pushAnsweredAfterLeaving() throws Exception {
        Backend.signInApp("15554000008");
        String key = PrefStorage.getInstance(RuntimeEnvironment.getApplication()).getUserKey();
        // A Push is built by hand with type 40 and a real post id and handed to the activity as
        // EXTRA_PUSH.
        com.dalrovel.weline.net.model.common.Push push = new com.dalrovel.weline.net.model.common.Push();
        push.type = 40;
        push.postId = Integer.parseInt(postId(Backend.get("/post/create?key=" + key + "&text=late&enable_location=0")));
        org.robolectric.android.controller.ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // The activity is paused and stopped right after the new intent, so the post's answer
        // arrives while the screen is stopped; the wait checks that PostFragment still shows.
        c.newIntent(new Intent().putExtra(MainActivity.EXTRA_PUSH, push)).pause().stop();
        awaitFragment(c.get(), PostFragment.class);
        // This controller was built here rather than by startMain, so it is destroyed here.
        c.destroy();
    }

    /**
     * Reads response.post_id from the JSON that /post/create returns, e.g.
     * {"response":{"post_id":7}} gives "7"; if the field is missing, getAsString is called on null
     * and throws NullPointerException.
     */
    private static String postId(String json) {
        return new com.google.gson.JsonParser().parse(json).getAsJsonObject().getAsJsonObject("response")
                .get("post_id").getAsString();
    }

    /**
     * Runs a post push straight through GCMIntentService on the test thread, with the type,
     * post_id and message extras.
     */
    private static void push(String type, String postId) {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
        push.putExtra("type", type);
        push.putExtra("post_id", postId);
        push.putExtra("message", "Someone liked your post");
        Robolectric.buildIntentService(GCMIntentService.class, push).create().handleIntent();
    }

    /** A key the backend no longer knows is refused, and the refusal is shown. */
    @Test
    public void refusedKeyIsShown() throws Exception {
        int me = Backend.signInApp("15554000007");
        // Keeps the real uid but stores a key that Backend does not accept, so the first request
        // made with it is refused.
        PrefStorage.getInstance(RuntimeEnvironment.getApplication()).setup("no-such-key", me);
        MainActivity main = startMain();
        // Any request shows the refusal; a span to the user's own uid makes one.
        new TagSpan(false, "@Me", me).onClick(main.findViewById(R.id.container));
        Backend.await(new Backend.Condition() {
            public boolean ok() { return "Wrong key, sign in again".equals(
                    org.robolectric.shadows.ShadowToast.getTextOfLatestToast()); }
        });
    }

    /** J9: a locale change is sent to the backend as the profile's language. */
    @Test
    public void localeChangeUpdatesTheProfileLanguage() throws Exception {
        Backend.signInApp("15554000005");
        startMain();
        // Switches the configuration to German before the broadcast, so the handler of
        // ACTION_LOCALE_CHANGED finds "de".
        RuntimeEnvironment.setQualifiers("de");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        Backend.await(new Backend.Condition() {
            public boolean ok() throws Exception { return Backend.logHas("lang=de"); }
        });
    }

    /** J10: the test menu shows only when WelineApp.TESTBUTTON is set, and opens the StubFragment. */
    @Test
    public void testMenuOpensTheStubScreen() throws Exception {
        Backend.signInApp("15554000006");
        MainActivity plain = startMain();
        // With the flag off, the menu has no test item.
        assertNull(shadowOf(plain).getOptionsMenu().findItem(R.id.test));
        Backend.closeAll();

        // TESTBUTTON is static and shared by every test in the JVM, so it is set back in finally
        // even when an assertion fails.
        WelineApp.TESTBUTTON = true;
        try {
            MainActivity main = startMain();
            assertNotNull(shadowOf(main).getOptionsMenu().findItem(R.id.test));
            assertTrue(shadowOf(main).clickMenuItem(R.id.test));
            // The menu click posts the fragment change; idling the main looper runs it before the
            // check.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertTrue(MainScreenTest.current(main) instanceof StubFragment);
        } finally {
            WelineApp.TESTBUTTON = false;
        }
        assertFalse(WelineApp.TESTBUTTON);
    }
}
