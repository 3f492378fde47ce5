/*
 * Exercises the map screen end to end under Robolectric against the backend. It covers markers
 * loaded from /map/get_objects, the profile and venue panels opened from markers, "show on map"
 * jumps, filters sent in the query, check-in, and the LocationTracker service that saves and posts
 * fixes. Tests seed other users with positions through other() and open MainActivity with
 * startMain. They then poll with await, which keeps advancing the main looper's clock so the map's
 * timers fire. map, markerAt, camera and header look up the live map and panel through the
 * fragment manager on every call, because a recreated activity brings new fragments and views.
 */
package com.dalrovel.weline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.dalrovel.weline.fragments.map.GMapFragment;
import com.dalrovel.weline.fragments.map.VenueUsersFragment;
import com.dalrovel.weline.fragments.posts.PostCreateFragment;
import com.dalrovel.weline.net.model.common.Filter;
import com.dalrovel.weline.net.model.common.Post;
import com.dalrovel.weline.services.LocationTracker;
import com.dalrovel.weline.tools.PrefStorage;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MapTest {

    /**
     * Set by startMain or by a test so that leave() can shut the activity down. It is null when no
     * activity was built or a test already destroyed it.
     */
    private ActivityController<MainActivity> controller;

    /** The app's preferences outlive a test: put back the filter and the GPS settings. */
    @After
    public void leave() {
        // Takes the activity through pause, stop and destroy in lifecycle order, and skips this
        // when nothing is open.
        if (controller != null) controller.pause().stop().destroy();
        PrefStorage prefs = PrefStorage.getInstance(RuntimeEnvironment.getApplication());
        prefs.setFilter(new Filter());
        prefs.saveUserSettingsGpsAllow(true);
        prefs.saveUserSettingsGps(true);
        // These are the values the tests start from. The GPS time of 60 is the one
        // trackerSavesAndSendsPosition sees as a 60000 ms request interval.
        prefs.saveUserSettingGpsTime(60);
    }

    /** Signs the app in, puts its last location at (lat, lon) and opens the main screen (the Map tab). */
    private MainActivity startMain(String phone, double lat, double lon) throws Exception {
        Backend.signInApp(phone);
        PrefStorage prefs = PrefStorage.getInstance(RuntimeEnvironment.getApplication());
        // Saved before the activity is built, so the map's first query and first camera position
        // use this point instead of whatever an earlier test left behind.
        prefs.setLastUserLocation((float) lat, (float) lon);
        // Reset so that a filter changed by an earlier test cannot narrow this test's markers.
        prefs.setFilter(new Filter());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /** Another phone signed in at (lat, lon), with a name and a status; returns {key, uid}. */
    static String[] other(String phone, double lat, double lon) throws Exception {
        // The returned key signs every later call made for this user.
        String[] s = Backend.signIn(phone);
        // The name takes the phone's digits from index 7, so 15558000001 gives Bob0001. Every such
        // user gets the status Here, which markersOpenProfileAndVenueCard waits for in the profile
        // header.
        Backend.get("/profile/update?key=" + s[0] + "&name=Bob" + phone.substring(7) + "&status=Here");
        // The position is set with speed 0. Only the tracker test's own fix, sent with speed 5, is
        // expected to show movement 1.
        Backend.get("/map/set_position?key=" + s[0] + "&lat=" + lat + "&lon=" + lon + "&speed=0&loc_frequency=60");
        return s;
    }

    static GoogleMap map(MainActivity main) {
        // Returns the GoogleMap of the first added GMapFragment whose child manager holds a map
        // fragment with a ready map. It returns null until then, which is why callers poll it.
        for (Fragment g : main.getSupportFragmentManager().getFragments()) {
            // The isAdded check skips a GMapFragment instance that is no longer attached to the
            // activity.
            Fragment f = g instanceof GMapFragment && g.isAdded() ? g.getChildFragmentManager().findFragmentById(R.id.map) : null;
            if (f instanceof SupportMapFragment && ((SupportMapFragment) f).getMap() != null) {
                return ((SupportMapFragment) f).getMap();
            }
        }
        return null;
    }

    /**
     * Returns the first marker within 1e-6 degrees of (lat, lon) on both axes, or null when there
     * is no map or no such marker yet. The tolerance absorbs float round-off, so asking for
     * 55.7570 still matches a marker stored at 55.75700000001.
     */
    static Marker markerAt(MainActivity main, double lat, double lon) {
        GoogleMap m = map(main);
        if (m == null) return null;
        for (Marker k : m.getMarkers()) {
            if (Math.abs(k.getPosition().latitude - lat) < 1e-6 && Math.abs(k.getPosition().longitude - lon) < 1e-6) {
                return k;
            }
        }
        return null;
    }

    static LatLng camera(MainActivity main) {
        // Throws a NullPointerException while the map is not ready, so call it only after a marker
        // or camera wait has succeeded.
        return map(main).getCameraPosition().target;
    }

    /** As Backend.await, but lets the main looper's clock run too (the map polls and reloads on timers). */
    static void await(Backend.Condition c) throws Exception {
        // Uses a 20 s real-time deadline. Each pass advances the main looper's clock by 200 ms and
        // sleeps 20 ms of real time so that background replies can arrive. That allows at most
        // 1000 passes, or up to about 200 s of looper time, which is enough to run many reload
        // timers.
        long end = System.currentTimeMillis() + 20000;
        while (!c.ok()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(20);
        }
    }

    /**
     * Polls until a marker stands at (lat, lon).
     */
    static void awaitMarker(final MainActivity main, final double lat, final double lon) throws Exception {
        await(new Backend.Condition() {
            public boolean ok() { return markerAt(main, lat, lon) != null; }
        });
    }

    /** J27 time list: a tapped row takes the top place; a second tap swaps from the rows as they now stand. */
    @Test
    public void timeRowsSwap() {
        // A bare Activity hosts the widget, so the row-swapping logic is checked without the map
        // screen around it.
        android.app.Activity a = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        com.dalrovel.weline.widgets.MapTimeWidget w = new com.dalrovel.weline.widgets.MapTimeWidget(a);
        a.setContentView(w);
        // Taps row 2 first, then row 1 of the list as it stands after that first swap. Idling 1.5
        // s of looper time lets each tap's delayed work finish before the next tap.
        for (int row : new int[] {2, 1}) {
            w.getChildAt(row).performClick();
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        }
        // Only the first two rows are checked after both taps.
        assertEquals("Hour", ((android.widget.TextView) w.getChildAt(0)).getText().toString());
        assertEquals("Day", ((android.widget.TextView) w.getChildAt(1)).getText().toString());
    }

    /** J27: users and venues drawn from /map/get_objects, reloaded on camera moves; zoom and my-location buttons. */
    @Test
    public void liveMapShowsUsersAndVenues() throws Exception {
        // This user is created before the app starts, so the first load must bring in their
        // marker.
        other("15558000001", 55.7570, 37.6180);
        final MainActivity main = startMain("15558000002", 55.7558, 37.6173);
        awaitMarker(main, 55.7570, 37.6180);     // the other user
        awaitMarker(main, 55.7558, 37.6173);     // venue v1
        // This user is created after the screen is up. Their marker appears only when the periodic
        // reload runs, and await's advancing clock is what drives that reload.
        other("15558000003", 55.7565, 37.6160);
        awaitMarker(main, 55.7565, 37.6160);     // came later: the timer's reload brings it

        // Builds a current GPS fix at (55.75, 37.61). It is fed through the shadow LocationManager
        // and delivered by idling the looper, and the my-location button must later centre on it.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(55.75);
        here.setLongitude(37.61);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        shadowOf(Looper.getMainLooper()).idle();
        // Moving the camera far from the start point must trigger a reload around the new centre,
        // and that reload brings venue v3's marker.
        map(main).moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLng(new LatLng(59.9343, 30.3351)));
        awaitMarker(main, 59.9343, 30.3351);     // venue v3, after the camera moved there

        // Zoom in and then zoom out must each change the zoom by exactly 1, ending where it began.
        // Both are asserted right after the click, so the buttons must move the camera without
        // waiting for the looper.
        float zoom = map(main).getCameraPosition().zoom;
        main.findViewById(R.id.zoomin).performClick();
        assertEquals(zoom + 1, map(main).getCameraPosition().zoom, 0.01);
        main.findViewById(R.id.zoomout).performClick();
        assertEquals(zoom, map(main).getCameraPosition().zoom, 0.01);

        // My-location must centre on the simulated fix, not on the saved start point of 55.7558,
        // 37.6173.
        main.findViewById(R.id.my_location).performClick();
        assertEquals(55.75, camera(main).latitude, 1e-6);
        assertEquals(37.61, camera(main).longitude, 1e-6);

        // With the GPS provider off, leaving the Map tab and coming back must raise the
        // GPS-disabled dialog. Its positive button must open the system location settings.
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        main.findViewById(R.id.main_tabs_friends).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.main_tabs_map).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.alert_gps_disabled_title),
                shadowOf(SignInTest.shownDialog()).getTitle().toString());
        SignInTest.clickLatestDialog(android.content.DialogInterface.BUTTON_POSITIVE);
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(main).getNextStartedActivity().getAction());

        controller.recreate();   // e.g. turned: the new activity's map screen has views of its own and one map
        MainActivity again = controller.get();
        // After recreate, the zoom button must belong to the new activity. The loop counts map
        // fragments held directly or inside a GMapFragment, and exactly one must exist.
        assertTrue(again.findViewById(R.id.zoomin).getContext() == again);
        int maps = 0;
        for (Fragment f : again.getSupportFragmentManager().getFragments())
            if (f instanceof SupportMapFragment || f instanceof GMapFragment && f.getChildFragmentManager().findFragmentById(R.id.map) != null) maps++;
        assertEquals(1, maps);
        // The user who arrived by reload must be back on the recreated screen.
        awaitMarker(again, 55.7565, 37.6160);
    }

    /** J28: a user marker opens the profile panel; a venue marker the venue card: check in, "now here", post to it. */
    @Test
    public void markersOpenProfileAndVenueCard() throws Exception {
        String[] bob = other("15558000011", 55.7480, 37.6040);
        // Bob checks in at venue v2 before the viewer starts, so the card later counts 1 person
        // and lists him.
        Backend.get("/map/checkin?key=" + bob[0] + "&venue_id=v2");
        final MainActivity main = startMain("15558000012", 55.749, 37.605);
        awaitMarker(main, 55.7480, 37.6040);
        // Clicking Bob's marker fills the bottom panel, and its profile header must show his
        // status Here.
        map(main).clickMarker(markerAt(main, 55.7480, 37.6040));
        final android.view.View panel = main.findViewById(R.id.bottom_panel);
        await(new Backend.Condition() {
            public boolean ok() { return panel.isShown() && "Here".equals(text(header(panel), R.id.profile_tv_status)); }
        });

        // The marker at the viewer's own start point is venue v2, River Club, and clicking it
        // opens the venue card.
        awaitMarker(main, 55.749, 37.605);
        map(main).clickMarker(markerAt(main, 55.749, 37.605));
        final android.view.View card = main.findViewById(R.id.venue_panel);
        await(new Backend.Condition() {
            public boolean ok() { return card.isShown() && "River Club".equals(text(card, R.id.name))
                    && ((android.view.ViewGroup) card.findViewById(R.id.people)).getChildCount() == 1; }
        });
        // One person is counted before the viewer checks in. After the tap, the button turns to
        // cancel, a success toast appears, and the count rises to 2.
        assertEquals(main.getString(R.string.map_venue_count_people, 1), text(card, R.id.people_count));
        card.findViewById(R.id.btn_checkin).performClick();
        await(new Backend.Condition() {
            public boolean ok() { return main.getString(R.string.venue_cancel_checkin).equals(text(card, R.id.btn_checkin)); }
        });
        assertEquals(main.getString(R.string.venue_checkin_success), ShadowToast.getTextOfLatestToast());
        assertEquals(main.getString(R.string.map_venue_count_people, 2), text(card, R.id.people_count));

        // Tapping the count opens the list of people at the venue, where Bob must be at adapter
        // index 1.
        card.findViewById(R.id.people_count).performClick();
        await(new Backend.Condition() {
            public boolean ok() { return MainScreenTest.current(main) instanceof VenueUsersFragment; }
        });
        android.widget.ListAdapter here = ((VenueUsersFragment) MainScreenTest.current(main)).getList().getAdapter();
        assertEquals(bob[1], "" + ((com.dalrovel.weline.net.model.common.User) here.getItem(1)).uid);
        main.onBackPressed();
        await(new Backend.Condition() {
            public boolean ok() { return MainScreenTest.current(main) instanceof GMapFragment; }
        });
        // Writing from the card opens post creation with the venue's name as the location. The
        // created post must reach the server tagged with v2.
        main.findViewById(R.id.btn_write_all).performClick();
        await(new Backend.Condition() {
            public boolean ok() { return MainScreenTest.current(main) instanceof PostCreateFragment; }
        });
        assertEquals("River Club", text(main.findViewById(R.id.container), R.id.post_create_tv_location));
        ((android.widget.EditText) main.findViewById(R.id.post_create_et_text)).setText("At the club");
        shadowOf(main).clickMenuItem(R.id.action_post_create);
        // Polls the viewer's own posts until one carries venue_id v2. The key and uid are read
        // from the preferences that the sign-in wrote.
        final String mine = "/post/get_all?key=" + PrefStorage.getInstance(main).getUserKey() + "&uid="
                + PrefStorage.getInstance(main).getUserUid();
        await(new Backend.Condition() {
            public boolean ok() throws Exception { return Backend.get(mine).contains("\"venue_id\": \"v2\""); }
        });
    }

    /** J29: "show on map" from a post and from a profile status, with the map on screen and from the News tab. */
    @Test
    public void showOnMapFromPostsAndProfiles() throws Exception {
        String[] bob = other("15558000021", 59.95, 30.30);
        // Bob writes the post with location enabled while he is at (59.95, 30.30). Its id is read
        // from response.post_id.
        String post = Backend.get("/post/create?key=" + bob[0] + "&text=Walk&enable_location=1");
        final int postId = new com.google.gson.JsonParser().parse(post).getAsJsonObject()
                .getAsJsonObject("response").get("post_id").getAsInt();
        // Bob then moves, so his marker and status point to (55.7530, 37.6300) while the post
        // keeps the earlier place.
        Backend.get("/map/set_position?key=" + bob[0] + "&lat=55.7530&lon=37.6300&speed=0&loc_frequency=60");
        final MainActivity main = startMain("15558000022", 55.753, 37.63);
        awaitMarker(main, 55.7530, 37.6300);
        map(main).clickMarker(markerAt(main, 55.7530, 37.6300));
        final android.widget.ListView panel = (android.widget.ListView) main.findViewById(R.id.bottom_panel);
        // clickPostLocation returns false until the panel lists the post, so this wait also covers
        // the posts loading.
        await(new Backend.Condition() {
            public boolean ok() { return clickPostLocation(panel, postId); }
        });
        // Show on map from the post must move the camera to where the post was written and load
        // the markers there.
        awaitCamera(main, 59.95, 30.30);
        awaitMarker(main, 59.95, 30.30);

        // Tapping the status line must recentre the camera on Bob's current position.
        header(panel).findViewById(R.id.profile_tv_status).performClick();
        awaitCamera(main, 55.7530, 37.6300);

        // From the News tab, the same tap must switch back to the Map tab before the camera moves.
        main.findViewById(R.id.main_tabs_news).performClick();
        await(new Backend.Condition() {
            public boolean ok() { return clickPostLocation(main.findViewById(R.id.container), postId); }
        });
        await(new Backend.Condition() {
            public boolean ok() { return MainScreenTest.current(main) instanceof GMapFragment; }
        });
        awaitCamera(main, 59.95, 30.30);
    }

    /** J30: started by the main screen, the tracker follows the set provider and interval, keeps and sends each fix. */
    @Test
    public void trackerSavesAndSendsPosition() throws Exception {
        String[] viewer = other("15558000031", 48.80, 2.30);
        final int me = Backend.signInApp("15558000032");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        Intent started;
        // Steps through the started services until it reaches LocationTracker. If the tracker was
        // never started, getNextStartedService returns null and the loop throws a
        // NullPointerException.
        do {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!LocationTracker.class.getName().equals(started.getComponent().getClassName()));
        // Destroying the activity first leaves the tracker as the only requester, so GPS request
        // index 0 below is the tracker's own.
        controller.pause().stop().destroy();   // the map's own location layer asks for fixes too
        controller = null;
        // Builds a fresh service from the intent the activity sent and starts it with start id 1.
        LocationTracker tracker = Robolectric.buildService(LocationTracker.class, started).create().startCommand(0, 1).get();
        ShadowLocationManager lm = shadowOf((LocationManager) tracker.getSystemService(Context.LOCATION_SERVICE));
        // The GPS time of 60 restored by leave() must become a 60000 ms interval on the GPS
        // provider.
        assertEquals(60000, lm.getLegacyLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());

        // A fix with speed 5 must be stored in preferences and sent. The viewer then queries near
        // it with a vision range of 0.1 and must see this uid, with movement 1.
        lm.simulateLocation(fix(LocationManager.GPS_PROVIDER, 48.8566, 2.3522, 5));
        shadowOf(Looper.getMainLooper()).idle();
        PrefStorage prefs = PrefStorage.getInstance(tracker);
        assertEquals(48.8566, prefs.getLastUserLatitude(), 1e-4);
        assertEquals(2.3522, prefs.getLastUserLongitude(), 1e-4);
        final String seen = "/map/get_objects?key=" + viewer[0] + "&lat=48.85&lon=2.35&vision_range=0.1";
        await(new Backend.Condition() {
            public boolean ok() throws Exception { return Backend.get(seen).contains("\"uid\": " + me + ","); }
        });
        assertTrue(Backend.get(seen).contains("\"movement\": 1"));

        prefs.saveUserSettingsGps(false);
        prefs.saveUserSettingGpsTime(300);
        // After GPS is turned off and the time set to 300, re-running onStartCommand must drop the
        // GPS request and ask the network provider every 300000 ms.
        tracker.onStartCommand(started, 0, 2);
        assertTrue(lm.getLegacyLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        assertEquals(300000, lm.getLegacyLocationRequests(LocationManager.NETWORK_PROVIDER).get(0).getIntervalMillis());
    }

    /** The time range, "only friends" and the filter screen each reach /map/get_objects and change the markers. */
    @Test
    public void filtersReachTheQuery() throws Exception {
        String[] friend = other("15558000041", 48.8601, 2.3401);
        String[] stranger = other("15558000042", 48.8602, 2.3402);
        // The friend gets sex 1 and the stranger sex 0, so the sex filter can later tell them
        // apart.
        Backend.get("/profile/update?key=" + friend[0] + "&sex=1");
        Backend.get("/profile/update?key=" + stranger[0] + "&sex=0");
        final MainActivity main = startMain("15558000043", 48.86, 2.34);
        // The filter screen is opened and answered RESULT_OK with its own request intent before
        // the map is up. The markers must still load afterwards.
        shadowOf(main).clickMenuItem(R.id.action_map_settings);   // the filter screen, back before the map is up
        Intent early = shadowOf(main).getNextStartedActivity();
        shadowOf(main).receiveResult(early, android.app.Activity.RESULT_OK, early);
        String key = PrefStorage.getInstance(main).getUserKey();
        // Each side adds the other as a friend, and only the friend should then pass the
        // only-friends filter.
        Backend.get("/friends/add?key=" + key + "&uid=" + friend[1]);
        Backend.get("/friends/add?key=" + friend[0] + "&uid=" + PrefStorage.getInstance(main).getUserUid());
        awaitMarker(main, 48.8601, 2.3401);
        awaitMarker(main, 48.8602, 2.3402);

        ((android.widget.CheckBox) main.findViewById(R.id.map_friends)).setChecked(false);
        // Unchecking the friends box must hide the stranger, keep the friend, and send
        // only_friends=1.
        awaitGone(main, 48.8602, 2.3402);
        awaitMarker(main, 48.8601, 2.3401);
        assertTrue(queried(key, "only_friends=1"));

        ((android.widget.Spinner) main.findViewById(R.id.time_range_spinner)).setSelection(0);
        // queried matches a plain substring, so time_range=1 must come directly before
        // only_friends=1 in the query.
        awaitQuery(key, "time_range=1&only_friends=1");
        awaitMarker(main, 48.8601, 2.3401);

        shadowOf(main).clickMenuItem(R.id.action_map_settings);
        Intent asked = shadowOf(main).getNextStartedActivity();
        assertEquals(FilterActivity.class.getName(), asked.getComponent().getClassName());
        // The filter screen receives the current Filter as a serializable extra, so onlyFriends
        // must already be set. The edited copy comes back under the key filter.
        Filter filter = (Filter) asked.getSerializableExtra(FilterActivity.PARAM_FILTER);
        assertTrue(filter.onlyFriends);
        filter.onlyFriends = false;
        filter.sex = 0;
        shadowOf(main).receiveResult(asked, android.app.Activity.RESULT_OK, new Intent().putExtra("filter", filter));
        // Clearing only-friends and asking for sex 0 must send both values and bring back the
        // stranger, whose sex is 0.
        awaitQuery(key, "sex=0&only_friends=0");
        awaitMarker(main, 48.8602, 2.3402);
    }

    /** Check-in toggles: the card shows the server's state each time it opens, and checking out undoes it. */
    @Test
    public void checkinToggles() throws Exception {
        final MainActivity main = startMain("15558000051", 55.7558, 37.6173);
        final String key = PrefStorage.getInstance(main).getUserKey();
        final android.view.View card = main.findViewById(R.id.venue_panel);
        // The card must first show check-in. After the tap, the server must report is_checkin 1
        // for v1.
        openVenue(main, card, R.string.venue_checkin);
        card.findViewById(R.id.btn_checkin).performClick();
        await(new Backend.Condition() {
            public boolean ok() throws Exception { return Backend.get("/map/get_venue?key=" + key + "&venue_id=v1")
                    .contains("\"is_checkin\": 1"); }
        });
        // Reopening must read that state back from the server and show the cancel label.
        openVenue(main, card, R.string.venue_cancel_checkin);
        card.findViewById(R.id.btn_checkin).performClick();
        await(new Backend.Condition() {
            public boolean ok() { return main.getString(R.string.venue_cancel_checkin_success)
                    .equals(ShadowToast.getTextOfLatestToast()); }
        });
        assertEquals(main.getString(R.string.venue_checkin), text(card, R.id.btn_checkin));
        assertTrue(Backend.get("/map/get_venue?key=" + key + "&venue_id=v1").contains("\"is_checkin\": 0"));
        // A last reopening checks that the cleared state on the server reaches the card.
        openVenue(main, card, R.string.venue_checkin);
    }

    /** GPS not allowed: no fixes asked for, the tracker stops, nothing saved or sent; the same once turned off later. */
    @Test
    public void noPositionSentWhenGpsNotAllowed() throws Exception {
        Backend.signInApp("15558000061");
        PrefStorage prefs = PrefStorage.getInstance(RuntimeEnvironment.getApplication());
        String key = prefs.getUserKey();
        // Zeroes the saved location so that any fix which does get saved would show up as a
        // change.
        prefs.setLastUserLocation(0, 0);
        prefs.saveUserSettingsGpsAllow(false);
        // With GPS not allowed, the tracker must stop itself right away and register no listeners.
        LocationTracker tracker = Robolectric.buildService(LocationTracker.class).create().startCommand(0, 1).get();
        ShadowLocationManager lm = shadowOf((LocationManager) tracker.getSystemService(Context.LOCATION_SERVICE));
        assertTrue(shadowOf(tracker).isStoppedBySelf());
        assertTrue(lm.getLocationUpdateListeners().isEmpty());

        prefs.saveUserSettingsGpsAllow(true);
        tracker = Robolectric.buildService(LocationTracker.class).create().startCommand(0, 1).get();
        // GPS is allowed while the second tracker starts, then forbidden before a fix arrives. The
        // fix must be dropped when it is delivered, and the tracker must stop.
        prefs.saveUserSettingsGpsAllow(false);
        lm.simulateLocation(fix(LocationManager.GPS_PROVIDER, 40.0, 3.0, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(tracker).isStoppedBySelf());
        // The saved latitude is still 0, so the fix was not stored. After 500 ms, the request log
        // must hold no set_position call with this key.
        assertEquals(0, prefs.getLastUserLatitude(), 0);
        Thread.sleep(500);
        assertTrue(!Backend.logHas("/map/set_position?key=" + key));
    }

    /**
     * Opens venue v1's card by clicking its marker. It waits until the card is shown with a new
     * first child, the name Central Park Cafe and the expected button label. Comparing the first
     * child with the one from before the click stops a card left over from an earlier opening from
     * passing.
     */
    private static void openVenue(final MainActivity main, final android.view.View card, final int button) throws Exception {
        final Object before = ((android.view.ViewGroup) card).getChildAt(0);
        awaitMarker(main, 55.7558, 37.6173);
        map(main).clickMarker(markerAt(main, 55.7558, 37.6173));
        await(new Backend.Condition() {
            public boolean ok() { return card.isShown() && ((android.view.ViewGroup) card).getChildAt(0) != before
                    && "Central Park Cafe".equals(text(card, R.id.name))
                    && main.getString(button).equals(text(card, R.id.btn_checkin)); }
        });
    }

    /**
     * Builds a fix for the given provider at (lat, lon) with the given speed, stamped with the
     * current time.
     */
    static Location fix(String provider, double lat, double lon, float speed) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setSpeed(speed);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    /** The profile header the map's panel shows now (the map's view, and so its panel, outlives an activity). */
    static android.view.View header(Object panel) {
        android.widget.ListView l = (android.widget.ListView) panel;
        android.widget.HeaderViewListAdapter a = (android.widget.HeaderViewListAdapter) l.getAdapter();
        // Without a header adapter the list itself is searched. Otherwise the last header is built
        // afresh through getView with no view to recycle. A panel that is not a ListView throws
        // ClassCastException.
        return a == null ? l : a.getView(a.getHeadersCount() - 1, null, l);
    }

    static String text(Object root, int id) {
        android.view.View v = ((android.view.View) root).findViewById(id);
        // Returns null when no view has the id. A match that is not a TextView throws
        // ClassCastException.
        return v == null ? null : ((android.widget.TextView) v).getText().toString();
    }

    /** Finds the post's row in any list under root and taps its "show on map" line; false while it is not there. */
    static boolean clickPostLocation(Object root, int postId) {
        // Lists are searched by adapter item, because rows off screen have no child views. Other
        // groups are searched child by child, depth first.
        if (root instanceof android.widget.ListView) {
            android.widget.ListView list = (android.widget.ListView) root;
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                Object item = list.getAdapter().getItem(i);
                if (item instanceof Post && ((Post) item).post_id == postId) {
                    // The row is built afresh from the adapter, and its location line is clicked
                    // so the listener the adapter set on it runs.
                    list.getAdapter().getView(i, null, list).findViewById(R.id.part_user_tv_location).performClick();
                    return true;
                }
            }
        } else if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                if (clickPostLocation(g.getChildAt(i), postId)) return true;
            }
        }
        return false;
    }

    static void awaitCamera(final MainActivity main, final double lat, final double lon) throws Exception {
        await(new Backend.Condition() {
            // Both axes must be within 1e-6 degrees of the target.
            public boolean ok() { return Math.abs(camera(main).latitude - lat) < 1e-6
                    && Math.abs(camera(main).longitude - lon) < 1e-6; }
        });
    }

    static void awaitGone(final MainActivity main, final double lat, final double lon) throws Exception {
        await(new Backend.Condition() {
            // Polls until no marker stands at (lat, lon).
            public boolean ok() { return markerAt(main, lat, lon) == null; }
        });
    }

    /** Whether the app's /map/get_objects calls with this key carried the given part of the query. */
    static boolean queried(String key, String part) throws Exception {
        for (String l : Backend.log()) {
            // Scans the whole log, so any earlier call that matches counts. The trailing & keeps a
            // key from matching a longer key that starts with it: key=ab does not match a call
            // sent with key=abc.
            if (l.contains("/map/get_objects?key=" + key + "&") && l.contains(part)) return true;
        }
        return false;
    }

    static void awaitQuery(final String key, final String part) throws Exception {
        // Polls the request log until a get_objects call with this key carries the given part.
        await(new Backend.Condition() {
            public boolean ok() throws Exception { return queried(key, part); }
        });
    }
}
