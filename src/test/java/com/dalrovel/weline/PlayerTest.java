/*
 * Exercises the navigation drawer's player under Robolectric: its track lists, caching, uploads
 * and the mini players in posts and the profile, against a backend reached through the Backend
 * helper. A typical test signs in, uploads WAV tracks through the upload script and /audio/upload,
 * and registers each URL's duration with ShadowMediaPlayer. It then builds the WelinePlayer
 * service before MainActivity. The controller, service and drawer fields are shared state set by
 * start and torn down after each test. Interactions go through views found in the drawer, and
 * Backend.await polls until the views, the service or the backend reach the expected state.
 */
package com.dalrovel.weline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalrovel.weline.fragments.PlayerFragment;
import com.dalrovel.weline.fragments.profile.ProfileFragment;
import com.dalrovel.weline.net.API;
import com.dalrovel.weline.net.MultipartUtility;
import com.dalrovel.weline.net.model.common.Audio;
import com.dalrovel.weline.player.PlayerCache;
import com.dalrovel.weline.player.WelinePlayer;
import com.dalrovel.weline.tools.PrefStorage;
import com.dalrovel.weline.tools.UploadService;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** J36-J39: the drawer player, track actions and caching, audio upload, mini players; then their rules. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /**
     * Set only by start; it stays null in tests that never call it, which is why stop checks it
     * first.
     */
    private ActivityController<MainActivity> controller;
    /**
     * Created before the activity is set up, and destroyed by stop only after the activity has
     * been taken down.
     */
    private ServiceController<WelinePlayer> service;
    private Object drawer;   // PlayerFragment's view (Object: surefire loads this class without android)

    /**
     * Runs after each test and takes the activity down before the service.
     */
    @After
    public void stop() {
        // ProfileFragment.onDestroy commits a removal after the activity is destroyed (profile area)
        if (controller != null) try { controller.pause().stop().destroy(); } catch (IllegalStateException e) { }
        // Still reached when the activity's teardown threw, since that exception is caught on the
        // line above.
        if (service != null) service.destroy();
    }

    /** J39: a title size set in the layout is taken once, not scaled twice, on a dense screen. */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "xhdpi")
    public void miniPlayerTitleSizeFromLayout() {
        // Built with an attribute set carrying titleTextSize of 20sp, on the xhdpi qualifier from
        // the Config annotation.
        com.dalrovel.weline.widgets.PlayerMiniWidget w = new com.dalrovel.weline.widgets.PlayerMiniWidget(
                RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet().addAttribute(R.attr.titleTextSize, "20sp").build());
        // On xhdpi the density is 2, so 20sp gives 40 px when scaled once; scaling twice would
        // give 80, far outside the 1 px tolerance.
        assertEquals(40f, ((TextView) w.getChildAt(1)).getTextSize(), 1f);
    }

    /** Signs in, uploads my tracks (200 s each), then starts the main screen with the player service, as
     *  MainActivity.onCreate starts it. */
    private MainActivity start(String phone, String... tracks) throws Exception {
        // Signs in as the app user, so key() returns this user's key, which the uploads below
        // need.
        Backend.signInApp(phone);
        // Each name becomes a 200 s track owned by this user.
        for (String n : tracks) track(key(), n, 200);
        // Drops any cache singleton kept from an earlier test, so the index is read from storage
        // again.
        freshCache();
        // The service exists before setup runs, so the drawer built during setup talks to a
        // running service.
        service = Robolectric.buildService(WelinePlayer.class).create();
        // setup drives the activity through create, start, resume and visible, so the fragments
        // and their views exist when it returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The drawer fragment's root view; find, row and id search only inside it.
        drawer = controller.get().getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        return controller.get();
    }

    /** A field of the running player service. */
    private Object field(String name) throws Exception {
        // Reads a private field by reflection, so a renamed field fails here with
        // NoSuchFieldException rather than at compile time.
        java.lang.reflect.Field f = WelinePlayer.class.getDeclaredField(name);
        f.setAccessible(true);
        // Needs start to have run; before that, service is null.
        return f.get(service.get());
    }

    private View find(int id) {
        // Searches only the drawer's view, so ids that live in the main screen are not found here.
        return ((View) drawer).findViewById(id);
    }

    private String key() {
        // The key stored by the last sign-in, read from PrefStorage.
        return PrefStorage.getInstance(RuntimeEnvironment.getApplication()).getUserKey();
    }

    /** The drawer row showing this track, or null. */
    private View row(String name) {
        ListView lv = (ListView) find(R.id.player_track_list);
        ListAdapter a = lv.getAdapter();
        // The null check covers a list whose adapter is not yet set, so awaitRow keeps polling
        // instead of throwing.
        for (int i = 0; a != null && i < a.getCount(); i++) {
            Object o = a.getItem(i);
            // Items that are not Audio are skipped; the row view is built fresh with no recycled
            // view, so it reflects the adapter's current data.
            if (o instanceof Audio && name.equals(((Audio) o).name)) return a.getView(i, null, lv);
        }
        return null;
    }

    /**
     * The adapter's item id for the track, compared by the tests with
     * WelinePlayer.getCurrentTrackId; -1 when no row matches. Unlike row, it needs the adapter to
     * be set.
     */
    private int id(String name) {
        ListAdapter a = ((ListView) find(R.id.player_track_list)).getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            // Cast to int because the adapter reports long ids.
            if (a.getItem(i) instanceof Audio && name.equals(((Audio) a.getItem(i)).name)) return (int) a.getItemId(i);
        }
        return -1;
    }

    private void awaitRow(final String name, final boolean shown) throws Exception {
        Backend.await(new Backend.Condition() {
            // True when the row's presence equals shown, so the same wait serves a track appearing
            // and a track vanishing after a search or removal.
            public boolean ok() { return (row(name) != null) == shown; }
        });
    }

    /** The drawer shows this track playing (title and pause button) and the service plays it. */
    private void awaitPlaying(final String name) throws Exception {
        Backend.await(new Backend.Condition() {
            public boolean ok() {
                // All three must hold at once: the title, the play/pause tag set to TRUE, and the
                // service's static playing flag. A drawer and a service that disagree keep the
                // wait going.
                return name.equals(((TextView) find(R.id.player_song_title)).getText().toString())
                        && Boolean.TRUE.equals(find(R.id.player_play_pause).getTag()) && WelinePlayer.isPlaying();
            }
        });
    }

    private void awaitPaused() throws Exception {
        Backend.await(new Backend.Condition() {
            // Only the button's tag is checked; callers assert WelinePlayer.isPlaying themselves
            // where the service must have stopped too.
            public boolean ok() { return Boolean.FALSE.equals(find(R.id.player_play_pause).getTag()); }
        });
    }

    /** The drawer's switcher: 0 my tracks, 1 cached. */
    private void tab(int i) throws Exception {
        ((ViewGroup) find(R.id.player_switch)).getChildAt(i).performClick();
        // Id 0 means no click, only idling the main looper, so the tab switch's posted work runs
        // before rows are read.
        click(0);
    }

    /** The UploadService start among the services started so far, or null. */
    private static Intent startedUpload() {
        Intent i;
        // Drains the started-service queue. Each getNextStartedService call consumes one entry, so
        // services started earlier are dropped and a second call finds nothing.
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // Matched by the component's class name, which identifies the target service.
            if (UploadService.class.getName().equals(i.getComponent().getClassName())) return i;
        }
        return null;
    }

    private void click(int id) throws Exception {
        if (id != 0) find(id).performClick();
        // Commands sent to the player service are delivered on the main looper, so they are
        // handled only after this idle.
        shadowOf(android.os.Looper.getMainLooper()).idle();   // the service takes the command
    }

    private static JsonObject json(String s) {
        // A reply that is not a JSON object makes getAsJsonObject throw IllegalStateException,
        // failing the test at once.
        return new JsonParser().parse(s).getAsJsonObject();
    }

    /** A WAV file whose length gives the stand-in's duration (100 bytes a second). */
    private static File wav(String name, int seconds) throws Exception {
        // 44 header bytes, then 100 bytes a second: a 200 s track gives 20044 bytes.
        byte[] b = new byte[44 + seconds * 100];
        // Only the RIFF and WAVE tags and the byte at offset 28 are filled; the rest of the header
        // and all samples stay zero.
        System.arraycopy("RIFF".getBytes(), 0, b, 0, 4);
        System.arraycopy("WAVE".getBytes(), 0, b, 8, 4);
        b[28] = 100;
        // Each call gets its own temp directory, so two tracks with the same name never collide.
        File f = new File(Files.createTempDirectory("tracks").toFile(), name);
        FileOutputStream out = new FileOutputStream(f);
        out.write(b);
        out.close();
        return f;
    }

    /** A user's phone uploads a track (upload script, then /audio/upload); the media player learns its URL. */
    private static JsonObject track(String key, String name, int seconds) throws Exception {
        // The upload script answers with a response object holding the stored file's url and its
        // duration.
        MultipartUtility m = new MultipartUtility(Backend.start() + "/upload_audio", "UTF-8");
        m.addFilePart("audio", wav(name + ".wav", seconds));
        JsonObject up = json(m.finish()).getAsJsonObject("response");
        String url = up.get("url").getAsString();
        // Tells the shadow media player that this URL lasts seconds times 1000 ms, so a 200 s
        // track prepares with 200000 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(seconds * 1000, 0));
        // The url is URL-encoded as a query value but name is appended raw, so names must be plain
        // words like those used here. The returned response gives callers the audio_id and file.
        return json(Backend.get("/audio/upload?key=" + key + "&url=" + URLEncoder.encode(url, "UTF-8") + "&name="
                + name + "&duration=" + up.get("duration").getAsString())).getAsJsonObject("response");
    }

    /** As in a fresh process: the cache index is read again from storage. */
    private static PlayerCache freshCache() throws Exception {
        // Clears the static mInstance so the next getInstance builds a new cache, which reads the
        // index again.
        java.lang.reflect.Field f = PlayerCache.class.getDeclaredField("mInstance");
        f.setAccessible(true);
        f.set(null, null);
        PlayerCache c = PlayerCache.getInstance(RuntimeEnvironment.getApplication());
        return c;
    }

    private static List<String> cached() {
        List<String> names = new ArrayList<>();
        // Names come in the cache's own order, which the tests compare as strings.
        for (Audio a : PlayerCache.getInstance(RuntimeEnvironment.getApplication()).getCache()) {
            names.add(a.name);
            // Each cached file is registered with a 1000 ms duration, so a cached track can be
            // prepared by the shadow media player.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(a.file), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        return names;
    }

    private static int lastAudio(String key) throws Exception {
        JsonObject u = json(Backend.get("/profile/get?key=" + key)).getAsJsonObject("response");
        // A null last_audio gives 0, so a caller waiting for a real track id keeps polling.
        return u.get("last_audio").isJsonNull() ? 0 : u.getAsJsonObject("last_audio").get("audio_id").getAsInt();
    }

    /** J36: my tracks, play, next, prev, seek, pause and resume, the playing track as last audio, then a cached track. */
    @Test
    public void drawerPlaysMyAndCachedTracks() throws Exception {
        // Three tracks, Alpha, Beta and Gamma, owned by this user.
        start("15551000000101", "Alpha", "Beta", "Gamma");
        final String key = key();
        // Waiting for Gamma's row ensures the tab's list has loaded.
        awaitRow("Gamma", true);
        Audio nameless = new Audio(), named = new Audio();   // a track without a name sorts first
        named.name = "Alpha";
        List<Audio> two = new ArrayList<>(java.util.Arrays.asList(nameless, named));
        // Constructing the adapter sorts the passed list in place, which the next assertion
        // checks; the adapter itself is discarded.
        new com.dalrovel.weline.adapters.player.PlayerAdapter(controller.get(), two, null, false, false);
        assertEquals(nameless, two.get(0));
        ((EditText) find(R.id.player_search)).setText("gam");   // a search, then the other tab and back (13)
        // The search for gam hides Alpha.
        awaitRow("Alpha", false);
        tab(1);
        tab(0);
        // Back on my tracks, Alpha shows again: the search's filter does not survive the tab
        // switch.
        awaitRow("Alpha", true);
        click(R.id.player_play_pause);   // plays the tab's list from its first track
        awaitPlaying("Alpha");
        // Read only once the list is shown, because id needs the adapter.
        final int alpha = id("Alpha");

        // Clicking the playing track's row keeps it playing; the backend then records it as last
        // audio, polled through /profile/get.
        row("Alpha").performClick();
        awaitPlaying("Alpha");
        Backend.await(new Backend.Condition() {
            public boolean ok() throws Exception { return lastAudio(key) == alpha; }
        });
        // Next and prev move along the tab's list: Beta, then back to Alpha.
        click(R.id.player_next);
        awaitPlaying("Beta");
        click(R.id.player_prev);
        awaitPlaying("Alpha");

        // dragging to the middle shows the remaining time of the 200 s track, then the player seeks there
        ViewGroup bar = (ViewGroup) find(R.id.player_seek_bar);
        // In the seek bar group, child 1 is the SeekBar and child 2 the time label.
        SeekBar sb = (SeekBar) bar.getChildAt(1);
        SeekBar.OnSeekBarChangeListener l = shadowOf(sb).getOnSeekBarChangeListener();
        l.onStartTrackingTouch(sb);
        // Progress is a share of 100, so 50 on a 200 s track is 100 s in, leaving 100 s, shown as
        // -01:40.
        l.onProgressChanged(sb, 50, true);
        assertEquals("-01:40", ((TextView) bar.getChildAt(2)).getText().toString());
        // Releasing the thumb sends the seek; the wait below lets the player's position updates
        // settle on 50.
        l.onStopTrackingTouch(sb);
        final SeekBar seek = sb;
        Backend.await(new Backend.Condition() {
            public boolean ok() { return seek.getProgress() == 50; }
        });

        click(R.id.player_play_pause);
        awaitPaused();
        assertFalse(WelinePlayer.isPlaying());
        // The wifi lock is read from the service's private field.
        assertFalse(((android.net.wifi.WifiManager.WifiLock) field("wifiLock")).isHeld());   // three plays, one pause
        click(R.id.player_play_pause);
        awaitPlaying("Alpha");
        find(R.id.player_next).performClick();
        click(R.id.player_play_pause);   // paused while the next track still prepares: it stays paused
        // Reads the MediaPlayer inside the service rather than the static flag or the drawer's
        // tag.
        assertFalse(((android.media.MediaPlayer) field("mPlayer")).isPlaying());

        // Played tracks reach the cache in the background, so Beta's entry is awaited before the
        // cached tab is opened.
        Backend.await(new Backend.Condition() {
            public boolean ok() { return cached().contains("Beta"); }
        });
        tab(1);
        awaitRow("Beta", true);
        // Gamma was never played, so the cached tab does not list it.
        assertNull(row("Gamma"));
        row("Beta").performClick();
        awaitPlaying("Beta");
    }

    /** J37: a found track added to my list, a track removed from it; a played track cached, then removed from the cache. */
    @Test
    public void addRemoveAndCacheTracks() throws Exception {
        // The other user owns Delta, so it reaches this user's drawer only through the search.
        String[] other = Backend.signIn("15551000000202");
        track(other[0], "Delta", 10);
        start("15551000000201", "Echo");
        awaitRow("Echo", true);
        assertNull(row("Delta"));

        ((EditText) find(R.id.player_search)).setText("delt");
        row("Echo").performClick();   // the tab's list, before the search's answer (43)
        awaitPlaying("Echo");
        awaitRow("Delta", true);
        // The add button is shown on a found track that is not in my list.
        View add = row("Delta").findViewById(R.id.item_player_add_bt);
        assertEquals(View.VISIBLE, add.getVisibility());
        add.performClick();
        // Success is seen through the toast text, polled because the add request answers
        // asynchronously.
        Backend.await(new Backend.Condition() {
            public boolean ok() {
                return RuntimeEnvironment.getApplication().getString(R.string.toast_audio_add_ok)
                        .equals(ShadowToast.getTextOfLatestToast());
            }
        });
        ((EditText) find(R.id.player_search)).setText("");
        // Clearing the search and switching tabs reloads my tracks, now with Delta.
        tab(1);
        tab(0);
        awaitRow("Delta", true);
        // The backend's list confirms the add, not only the drawer.
        assertTrue(Backend.get("/audio/get?key=" + key()).contains("Delta"));

        // A long click on one of my tracks asks to remove it; the positive button confirms.
        row("Delta").performLongClick();
        SignInTest.clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        awaitRow("Delta", false);
        assertFalse(Backend.get("/audio/get?key=" + key()).contains("Delta"));

        // Playing Echo is what puts it in the cache.
        row("Echo").performClick();
        awaitPlaying("Echo");
        tab(1);
        awaitRow("Echo", true);
        // Echo's cached file path, taken from the cache index.
        String file = null;
        for (Audio a : PlayerCache.getInstance(RuntimeEnvironment.getApplication()).getCache())
            if ("Echo".equals(a.name)) file = a.file;
        assertTrue(new File(file).exists());
        row("Echo").performLongClick();
        SignInTest.clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        awaitRow("Echo", false);
        // Removing from the cached tab deletes the file on disk as well as the row.
        assertFalse(new File(file).exists());
    }

    /** J38: the upload button's file chooser, UploadService, MultipartUtility and /audio/upload; the track joins my list. */
    @Test
    public void uploadFromTheDrawer() throws Exception {
        // No tracks are uploaded, so my list starts empty.
        MainActivity main = start("15551000000301");
        click(R.id.player_btn_upload);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        // The upload button opens a chooser wrapping an ACTION_GET_CONTENT intent.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        File mp3 = new File(Files.createTempDirectory("picked").toFile(), "Foxtrot.mp3");
        Files.write(mp3.toPath(), new byte[32000]);
        // Returns the picked file as the chooser's result, which leads the activity to start
        // UploadService.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(mp3)));

        Intent upload = startedUpload();
        // Robolectric only records startService calls, so the recorded intent is used here to
        // build and run the service by hand.
        Robolectric.buildService(UploadService.class, upload).create().startCommand(0, 1);
        awaitRow("Foxtrot", true);
        // The backend's JSON for the 32000-byte file carries a duration of 2.0.
        assertTrue(Backend.get("/audio/get?key=" + key()).contains("\"duration\": 2.0"));
    }

    /** J39: a post's mini player plays and pauses (the drawer follows), adds the track; the profile's last audio plays. */
    @Test
    public void miniPlayersInPostsAndProfile() throws Exception {
        String[] other = Backend.signIn("15551000000402");
        // Golf belongs to the other user; its audio id goes into this user's post.
        final int golf = track(other[0], "Golf", 10).get("audio_id").getAsInt();
        final MainActivity main = start("15551000000401");
        Backend.get("/profile/update?key=" + key() + "&income=0&growth=180&weight=80");   // the profile screen needs them
        // A post carrying the track gives the profile's post list a mini player.
        Backend.get("/post/create?key=" + key() + "&text=listen&audio_id=" + golf);
        main.findViewById(R.id.main_tabs_profile).performClick();
        // Posts load asynchronously, so the mini player is polled for.
        Backend.await(new Backend.Condition() {
            public boolean ok() { return miniPlayer(main) != null; }
        });

        ((ViewGroup) miniPlayer(main)).getChildAt(0).performClick();
        // Child 0 is the play button; playing from the post shows up in the drawer's title and
        // button.
        awaitPlaying("Golf");
        ((ViewGroup) miniPlayer(main)).getChildAt(0).performClick();
        awaitPaused();
        assertFalse(WelinePlayer.isPlaying());

        ((ViewGroup) miniPlayer(main)).getChildAt(2).performClick();
        // Child 2 adds the track to my list; the backend list is polled until it holds Golf.
        Backend.await(new Backend.Condition() {
            public boolean ok() throws Exception { return Backend.get("/audio/get?key=" + key()).contains("Golf"); }
        });

        // The profile's last-audio label shows Golf once the play was recorded.
        final TextView last = (TextView) main.findViewById(R.id.profile_tv_audio);
        Backend.await(new Backend.Condition() {
            public boolean ok() { return "Golf".equals(last.getText().toString()); }
        });
        last.performClick();
        awaitPlaying("Golf");
        // Clicking the label plays that same track, matched by its audio id.
        assertEquals(golf, WelinePlayer.getCurrentTrackId());
    }

    /** The mini player of the first post row on the current screen's list, or null. */
    private static Object miniPlayer(Object activity) {
        // The screen shown in the main area; the method answers null unless it is the profile with
        // its view created.
        Object f = MainScreenTest.current((MainActivity) activity);
        if (!(f instanceof ProfileFragment) || ((ProfileFragment) f).getView() == null) return null;
        ListView lv = (ListView) ((ProfileFragment) f).getList();
        // Starts past the header views and skips null items, so only post rows are built.
        for (int i = lv.getHeaderViewsCount(); lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
            if (lv.getAdapter().getItem(i) == null) continue;
            // Each row view is built fresh; a mini player counts only when visible, so posts
            // without audio are passed over.
            View pmw = lv.getAdapter().getView(i, null, lv).findViewById(R.id.item_post_pmw_player);
            if (pmw != null && pmw.getVisibility() == View.VISIBLE) return pmw;
        }
        return null;
    }

    /** Repeat keeps the track on next and prev; in order, next walks the list and stops after its end; shuffled, no track twice. */
    @Test
    public void repeatAndShuffleOrder() throws Exception {
        start("15551000000501", "Hotel", "India", "Juliet");
        awaitRow("Juliet", true);

        // Repeat on: next and prev both stay on India.
        click(R.id.player_repeat);
        final int india = id("India");
        row("India").performClick();
        awaitPlaying("India");
        click(R.id.player_next);
        // Checked right after the click's idle, then the drawer is awaited.
        assertEquals(india, WelinePlayer.getCurrentTrackId());
        awaitPlaying("India");
        click(R.id.player_prev);
        assertEquals(india, WelinePlayer.getCurrentTrackId());
        awaitPlaying("India");
        // Repeat off again before the in-order walk.
        click(R.id.player_repeat);

        // From India, next goes to Juliet; next again past the last track pauses.
        click(R.id.player_next);
        assertEquals(id("Juliet"), WelinePlayer.getCurrentTrackId());
        awaitPlaying("Juliet");
        click(R.id.player_next);
        awaitPaused();
        assertFalse(WelinePlayer.isPlaying());   // stopped after the list's end

        // Shuffle on: each next picks a track not yet played, until the list is used up and
        // playback pauses.
        click(R.id.player_shuffle);
        row("Hotel").performClick();
        awaitPlaying("Hotel");
        List<Integer> played = new ArrayList<>();
        // Each pass records the track, fails on a repeat or a fourth track, and waits for the
        // track to change or playback to stop.
        while (Boolean.TRUE.equals(find(R.id.player_play_pause).getTag())) {
            final int now = WelinePlayer.getCurrentTrackId();
            assertFalse(played.contains(now));
            played.add(now);
            assertTrue(played.size() <= 3);
            click(R.id.player_next);
            Backend.await(() -> WelinePlayer.getCurrentTrackId() != now
                    || Boolean.FALSE.equals(find(R.id.player_play_pause).getTag()));
        }
        click(R.id.player_shuffle);
        // Toggling shuffle off is stored in PrefStorage.
        assertFalse(PrefStorage.getInstance(RuntimeEnvironment.getApplication()).getPlayerIsShuffle());
    }

    /** The cache index follows the files across restarts, down to the last removed track. */
    @Test
    public void cacheIndexFollowsTheFiles() throws Exception {
        Backend.signInApp("15551000000601");
        String key = PrefStorage.getInstance(RuntimeEnvironment.getApplication()).getUserKey();
        PlayerCache cache = freshCache();
        // Empties whatever an earlier test left in the cache.
        for (Audio a : cache.getCache()) cache.remove(a.audio_id);
        for (String n : new String[] {"Lima", "Kilo"}) {
            JsonObject t = track(key, n, 5);
            Audio a = new Audio(t.get("audio_id").getAsInt(), n, t.get("file").getAsString(), 5, 0, (byte) 1);
            cache.put(a);
            cache.put(a);   // queued already: not downloaded twice
        }
        // Downloads finish in the background, so both entries are awaited.
        Backend.await(() -> cached().size() == 2);
        // Kilo comes before Lima although Lima was put first.
        assertEquals("[Kilo, Lima]", cached().toString());
        List<Audio> both = freshCache().getCache();
        assertEquals("[Kilo, Lima]", cached().toString());   // restored from the index after a restart
        // Each removal goes through a new instance, so it counts only if the index on storage is
        // written too.
        assertTrue(freshCache().remove(both.get(0).audio_id));
        assertEquals("[Lima]", cached().toString());
        assertTrue(freshCache().remove(both.get(1).audio_id));
        // The last entry's file is deleted.
        assertFalse(new File(both.get(1).file).exists());
        freshCache();
        assertEquals("[]", cached().toString());   // the last removal reaches the index too
    }

    /** A picked file that is not audio is refused with its toast; an upload the backend refuses is not reported done. */
    @Test
    public void refusedUploads() throws Exception {
        MainActivity main = start("15551000000701");
        final Application app = RuntimeEnvironment.getApplication();
        File txt = new File(Files.createTempDirectory("picked").toFile(), "notes.txt");
        // A .txt file with text content.
        Files.write(txt.toPath(), "not a song".getBytes());
        click(R.id.player_btn_upload);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(txt)));
        // Refused before any upload: the toast shows and no UploadService start is recorded.
        assertEquals(app.getString(R.string.file_load_error), ShadowToast.getTextOfLatestToast());
        assertNull(startedUpload());

        // Collects local broadcasts announcing finished uploads.
        final List<String> events = new ArrayList<>();
        android.support.v4.content.LocalBroadcastManager.getInstance(app).registerReceiver(
                new android.content.BroadcastReceiver() {
                    public void onReceive(android.content.Context c, Intent i) { events.add(i.getAction()); }
                }, new android.content.IntentFilter("EVENT_AUDIO_UPLOADED"));
        File mp3 = new File(txt.getParentFile(), "Mike.mp3");
        Files.write(mp3.toPath(), new byte[16000]);
        String good = key();
        // Set on the shared API instance; the finally block restores it so later requests use the
        // real key.
        API.getInstance().audio().setKey("signed-out");   // the backend no longer knows this key
        try {
            // Started directly with the file path extra instead of through the chooser.
            Intent upload = new Intent(app, UploadService.class).putExtra(UploadService.EXTRA, mp3.getPath());
            final ServiceController<UploadService> sc = Robolectric.buildService(UploadService.class, upload).create();
            sc.startCommand(0, 1);
            Backend.await(new Backend.Condition() {
                // The service stopping itself marks the end of the attempt.
                public boolean ok() { return shadowOf(sc.get()).isStoppedBySelf(); }
            });
        } finally {
            API.getInstance().audio().setKey(good);
        }
        // Idles the main looper so any posted local broadcast would be delivered before the check.
        click(0);
        assertTrue(events.isEmpty());
        boolean err = false;
        // The failure is recognised by an UPLOAD_ERR log under the service's tag.
        for (ShadowLog.LogItem i : ShadowLog.getLogsForTag(UploadService.TAG)) err |= "UPLOAD_ERR".equals(i.msg);
        assertTrue(err);
        // Checked with the real key, restored above.
        assertFalse(Backend.get("/audio/get?key=" + good).contains("Mike"));
    }
}
