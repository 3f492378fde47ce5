/*
 * Runs the app inside Robolectric as an interactive session. It starts the chat server, teaches
 * the shadow media player about the served tracks, launches the manifest's launcher activity and
 * prints the screen. A stack of ActivityControllers plays the part of the system's back stack:
 * start pushes onto it, and settle pops finished activities, passes their results down and pushes
 * whatever they started. top and root always read from the end of that stack. Each action read
 * from the input file goes through act, then settle, then show, which prints new server log lines,
 * renders target/screen.png and lists the visible texts.
 */
package com.dalrovel.weline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app the way a phone's launcher does: the manifest's MAIN/LAUNCHER activity, under Robolectric, on the
 * backend stand-in (started by BackendListener) and the chat server (Prosody, started here). Saves a screenshot to target/screen.png and prints the texts on screen.
 * With -Dweline.input=FILE it then follows the lines appended to FILE, one action each, and shows the screen again:
 *   click TEXT | type VIEW_ID TEXT | back | wait SECONDS | quit
 * The stand-in's log (where the sign-in code is "texted") is printed as it grows.
 * Run: mvn test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false [-Dweline.input=target/app-input]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {

    /**
     * Controllers of the running activities, oldest first; the last one is the foreground activity
     * that top() returns, and settle throws once the list is empty.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
    /**
     * How many server log lines show has already printed, so each call prints only the lines added
     * since then.
     */
    private int logShown;

    @Test
    public void launch() throws Exception {
        ChatTest.startXmpp();   // the chat server (Prosody from stubs/xmpp), beside the backend stand-in
        // The media player is Robolectric's shadow: it is told of the tracks the stand-in serves (their length at
        // 128 kbit/s, as the stand-in counts it), so a track picked in the player drawer plays.
        final File files = new File(new File(System.getProperty("weline.serverlog")).getParentFile(), "files");
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            public ShadowMediaPlayer.MediaInfo get(DataSource ds) {
                File[] all = files.listFiles();
                for (int i = 0; all != null && i < all.length; i++) {
                    if (ds.equals(DataSource.toDataSource(System.getProperty("weline.api") + "/files/" + all[i].getName()))) {
                        // Duration in ms is bytes / 16, since 128 kbit/s is 16 bytes per ms: a
                        // 160000-byte file plays for 10000 ms.
                        return new ShadowMediaPlayer.MediaInfo((int) (all[i].length() / 16), 0);
                    }
                }
                // Any other data source gets no media info.
                return null;
            }
        });
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        start(intent);
        show();
        String input = System.getProperty("weline.input");
        // Without weline.input the run ends after the first screen.
        if (input == null) return;
        File file = new File(input);
        int done = 0;
        while (true) {
            // The file is read again each round and done counts the lines already carried out, so
            // lines appended while the test runs are picked up; a missing file counts as empty.
            List<String> lines = file.exists() ? Files.readAllLines(file.toPath()) : new ArrayList<String>();
            if (lines.size() <= done) {
                Backend.await(new Backend.Condition() {
                    public boolean ok() { return true; }
                });
                // No new line yet: poll again after 300 ms.
                Thread.sleep(300);
                continue;
            }
            String line = lines.get(done++).trim();
            System.out.println("> " + line);
            // quit returns from the test without printing another screen.
            if (line.equals("quit")) return;
            act(line);
            show();
        }
    }

    private void act(String line) throws Exception {
        // A limit of 3 keeps the rest of the line whole: "type chat_message_et Hi there" gives the
        // id chat_message_et and the text "Hi there".
        String[] w = line.split(" ", 3);
        Activity top = top();
        if (w[0].equals("click")) {
            // Everything after "click " is the label, spaces included, matched against visible
            // texts in the dialog if one shows, else in the activity.
            View v = find(root(), line.substring(6).trim());
            if (v == null) System.out.println("  (nothing shows \"" + line.substring(6).trim() + "\")");
            else v.performClick();
        } else if (w[0].equals("type") && w.length == 3) {
            // VIEW_ID is a resource entry name, looked up among the ids of the app's package.
            int id = top.getResources().getIdentifier(w[1], "id", top.getPackageName());
            View v = root().findViewById(id);
            if (v instanceof EditText) ((EditText) v).setText(w[2]);
            else System.out.println("  (no text field " + w[1] + ")");
        } else if (w[0].equals("back")) {
            // A showing dialog takes back first, as on a phone; only without one does the top
            // activity get onBackPressed.
            Dialog d = dialog();
            if (d != null) d.cancel();
            else top.onBackPressed();
        } else if (w[0].equals("wait") && w.length > 1) {
            // SECONDS is whole seconds and the looper keeps running until then; Backend.await
            // gives up after 15 s, so a longer wait ends in its AssertionError.
            final long until = System.currentTimeMillis() + 1000L * Integer.parseInt(w[1]);
            Backend.await(new Backend.Condition() {
                public boolean ok() { return System.currentTimeMillis() > until; }
            });
        }
        // Every action, an unknown one included, is followed by settle.
        settle();
    }

    /** Lets answers arrive, and follows the activities the app starts and finishes. */
    private void settle() throws Exception {
        // 1.5 s of looper time lets network answers and posted work arrive before the stack is
        // updated.
        final long until = System.currentTimeMillis() + 1500;
        Backend.await(new Backend.Condition() {
            public boolean ok() { return System.currentTimeMillis() > until; }
        });
        // The started intent is read before any pop, while top() is still the activity that may
        // have started it; starts made through the application context are checked next.
        Intent next = shadowOf(top()).getNextStartedActivity();
        if (next == null) next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity top = top();
        // A finishing top activity is destroyed, and its result code and data are handed to the
        // activity below it, as startActivityForResult would deliver them.
        if (top.isFinishing()) {
            ActivityController<? extends Activity> gone = stack.remove(stack.size() - 1);
            int code = shadowOf(gone.get()).getResultCode();
            Intent data = shadowOf(gone.get()).getResultIntent();
            gone.pause().stop().destroy();
            if (!stack.isEmpty()) {
                shadowOf(top()).receiveResult(new Intent(top(), gone.get().getClass()), code, data);
                // If the result makes that activity finish too, it is popped as well; only these
                // two levels are handled.
                if (top().isFinishing()) stack.remove(stack.size() - 1).pause().stop().destroy();
            }
        }
        // The new activity is pushed after any pops, so it ends up in the foreground.
        if (next != null) start(next);
        // No activity left means the app was closed, for example by back on its first screen, and
        // the run stops.
        if (stack.isEmpty()) throw new IllegalStateException("the app closed");
    }

    private void start(Intent intent) throws Exception {
        // The class must be on the test classpath and be an Activity, or this throws.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // The covered activity loses window focus before the new one is created.
        if (!stack.isEmpty()) top().onWindowFocusChanged(false);
        // setup() takes the activity through create, start, resume and visible.
        stack.add(Robolectric.buildActivity(cls, intent).setup());
        // Running the main looper lets work posted during startup finish before the screen is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    private View root() {
        Dialog d = dialog();
        // A showing dialog covers the activity, so click and type search its window first.
        return d != null ? d.getWindow().getDecorView() : top().getWindow().getDecorView();
    }

    private static Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Newest first. Dismissed dialogs stay in the shown list, hence the isShowing check, and a
        // ProgressDialog is skipped so a spinner does not take clicks or back.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && !(shown.get(i) instanceof android.app.ProgressDialog)) return shown.get(i);
        }
        return null;
    }

    private void show() throws Exception {
        // Lines that start with a double quote are skipped; the rest are printed once each.
        for (String line : Backend.log().subList(logShown, Backend.log().size())) {
            if (!line.startsWith("\"")) System.out.println("  [server] " + line);
        }
        logShown = Backend.log().size();
        View root = top().getWindow().getDecorView();
        // The bitmap has the activity window's size; a dialog is drawn over it from the same
        // top-left corner.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        Dialog d = dialog();
        if (d != null) d.getWindow().getDecorView().draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream("target/screen.png");
        // PNG is lossless, so the quality argument has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screen: " + top().getClass().getSimpleName() + (d != null ? " + dialog" : "")
                + " (target/screen.png)");
        // The texts come from root(), so while a dialog shows, only the dialog's texts are listed.
        printTexts(root());
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("  [toast] " + ShadowToast.getTextOfLatestToast());
            // Resetting keeps the same toast from being printed again after the next action.
            ShadowToast.reset();
        }
    }

    // Object, not View: surefire reads test classes' method signatures outside Robolectric, without the framework.
    private static View find(Object o, String text) {
        // Searches depth first in child order. A view that is not VISIBLE hides its whole subtree,
        // and the first TextView, buttons included, whose text equals the label ignoring case
        // wins.
        View v = (View) o;
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().equalsIgnoreCase(text)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void printTexts(Object o) {
        View v = (View) o;
        // Same visibility rule as find: hidden subtrees print nothing, and empty TextViews are
        // skipped.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            String id = "";
            try {
                id = v.getResources().getResourceEntryName(v.getId());
            } catch (RuntimeException noName) {
                // a view without an id, or with one made in code
            }
            System.out.println("  [" + v.getClass().getSimpleName() + (id.isEmpty() ? "" : " " + id) + "] "
                    + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printTexts(((ViewGroup) v).getChildAt(i));
        }
    }
}
