/*
 * Robolectric tests of the Friends tab, run against Backend. They cover the friends, guests,
 * followers and recommendations pages of its switcher, and another user's friends list. Each test
 * signs in the app's user, then creates other users and their ties with direct backend calls. It
 * opens the tab with open and picks a page with tab. It then taps rows and waits with await until
 * the list, the counter, a toast or the backend's is_friend value shows the result. signIn and
 * open set the shared fields controller, main, key and me, the helpers read them, and close
 * destroys the activity after each test.
 */
package com.dalrovel.weline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrovel.weline.base.BaseListFragment;
import com.dalrovel.weline.base.BaseListRefreshableFragment;
import com.dalrovel.weline.fragments.friends.FriendsAllPagerFragment;
import com.dalrovel.weline.fragments.friends.FriendsListFragment;
import com.dalrovel.weline.fragments.messages.ChatFragment;
import com.dalrovel.weline.net.API;
import com.dalrovel.weline.net.model.common.User;
import com.dalrovel.weline.tools.PrefStorage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The h1000dp qualifier makes the screen tall enough for ListView to lay out every row of a short
 * list; rowOf only finds rows that are laid out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")   // tall enough for every row of a short list
public class FriendsTest {

    /**
     * Set by open; a test that destroys the activity itself sets it to null, so close does not
     * destroy it twice.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    /**
     * The app user's key, read back after signIn, used for backend calls made as that user.
     */
    private String key;
    /**
     * The app user's uid, as returned by Backend.signInApp.
     */
    private int me;

    /**
     * Does nothing when open was never called or the test already destroyed the activity.
     */
    @After
    public void close() {
        if (controller != null) controller.pause().stop().destroy();
    }

    /** Another user on the stand-in with a name: {key, uid}. */
    static String[] user(String phone, String name) throws Exception {
        // name goes into the query as is, so it must be URL-safe. The surname Test is why rows
        // show 'name Test'.
        String[] u = Backend.signIn(phone);
        Backend.get("/profile/update?key=" + u[0] + "&name=" + name + "&surname=Test");
        return u;
    }

    /**
     * Calls path as the owner of key, with uid as the target; uid may be an int or a String.
     */
    static void call(String key, String path, Object uid) throws Exception {
        Backend.get(path + "?key=" + key + "&uid=" + uid);
    }

    /**
     * Signs the app in, then reads back the key it stored, so later backend calls can act as the
     * app's user.
     */
    private void signIn(String phone) throws Exception {
        me = Backend.signInApp(phone);
        key = PrefStorage.getInstance(RuntimeEnvironment.getApplication()).getUserKey();
    }

    /** Starts the main screen and opens the Friends tab. */
    private FriendsAllPagerFragment open() throws Exception {
        // setup runs create, start and resume. The Friends tab is then clicked, and the wait ends
        // once its pager fragment is current.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        main.findViewById(R.id.main_tabs_friends).performClick();
        await(new Backend.Condition() {
            public boolean ok() { return MainScreenTest.current(main) instanceof FriendsAllPagerFragment; }
        });
        return (FriendsAllPagerFragment) MainScreenTest.current(main);
    }

    /** Picks a tab of the switcher and returns its page once its list shows at least n rows. */
    private BaseListFragment tab(FriendsAllPagerFragment all, int tab, int btn, int n) throws Exception {
        // btn 0 skips the click, for the page that is already shown.
        if (btn != 0) all.getView().findViewById(btn).performClick();
        ViewPager pager = (ViewPager) all.getView().findViewById(R.id.friends_all_pager_vp);
        BaseListFragment page = (BaseListFragment) ((android.support.v4.app.FragmentPagerAdapter) pager
                .getAdapter()).getItem(tab);
        return rows(page, n);
    }

    /**
     * n counts adapter items, which can include a pending row, as friendsPage shows. At least one
     * child must also be laid out, so rowOf has rows to search.
     */
    private BaseListFragment rows(final BaseListFragment page, final int n) throws Exception {
        await(new Backend.Condition() {
            public boolean ok() { return page.getList() != null && page.getList().getAdapter() != null
                    && page.getList().getAdapter().getCount() >= n && page.getList().getChildCount() > 0; }
        });
        return page;
    }

    /** The laid-out row whose name starts with the given name. */
    static View rowOf(ListView list, String name) {
        // Only laid-out children are scanned, so a row scrolled out of view gives null like a
        // missing one.
        for (int i = 0; i < list.getChildCount(); i++) {
            View r = list.getChildAt(i);
            TextView t = findName(r);
            // Names show as 'name surname', so the match is on the name plus a space: 'Sta1'
            // matches 'Sta1 Test' but not 'Sta10 Test'.
            if (t != null && t.getText().toString().startsWith(name + " ")) return r;
        }
        return null;
    }

    /**
     * Each page's row layout has its own name id; the first id present in the row wins.
     */
    private static TextView findName(View row) {
        for (int id : new int[] {R.id.item_friends_tv_name, R.id.item_guests_tv_name, R.id.item_followers_tv_name,
                R.id.item_recommendations_tv_name, R.id.item_friend_other_tv_name}) {
            if (row.findViewById(id) != null) return (TextView) row.findViewById(id);
        }
        return null;
    }

    /**
     * Text of view id in the named row, or null when the row is not laid out.
     */
    static String text(ListView list, String name, int id) {
        View r = rowOf(list, name);
        return r == null ? null : ((TextView) r.findViewById(id)).getText().toString();
    }

    /**
     * Visibility of view id in the named row, or -1 when there is no such row; -1 is none of
     * View's visibility values, so it never passes as one.
     */
    static int shown(ListView list, String name, int id) {
        View r = rowOf(list, name);
        return r == null ? -1 : r.findViewById(id).getVisibility();
    }

    /** The other user's friendship state as the stand-in tells it to the app's user. */
    private String state(String[] u) throws Exception {
        // Keeps only the digits after "is_friend": , e.g. {..., "is_friend": 3, ...} gives "3".
        // The pattern needs one space after the colon. When it does not match, the whole answer
        // comes back unchanged.
        String r = Backend.get("/profile/get_short_user_info?key=" + key + "&uid=" + u[1]);
        return r.replaceAll(".*\"is_friend\": (\\d+).*", "$1");
    }

    static String first(ListView list) {
        // Returns null for a missing or empty adapter, or a null first item. Otherwise the first
        // item is cast to User, so this suits only adapters holding User items.
        Object u = list.getAdapter() == null || list.getAdapter().isEmpty() ? null : list.getAdapter().getItem(0);
        return u == null ? null : ((User) u).name;
    }

    static void await(Backend.Condition c) throws Exception {
        Backend.await(c);
    }

    /** Drags the list's pull-to-refresh layout down by 200 px. */
    static void pull(View ptr) {
        // Every event shares down time t. The moves are 10 ms apart and the up comes 50 ms after
        // the down at the last y, so the drag runs at x 50 from y 5 to y 205, 200 px.
        long t = SystemClock.uptimeMillis();
        int[] ys = {5, 30, 120, 205};
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, ys[0], 0));
        for (int i = 1; i < ys.length; i++)
            ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 50, ys[i], 0));
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, ys[3], 0));
    }

    /** J16: 21 friends page in by 20, a pull refreshes, a search of >= 3 characters, message, remove. */
    @Test
    public void friendsPage() throws Exception {
        signIn("15556001000");
        // Of 22 users, the first 21 become friends now. f[21] becomes one only after f[0] leaves,
        // so the count stays at 21.
        String[][] f = new String[22][];
        for (int i = 0; i < 22; i++) {
            // Phones run from 15556001010 to 15556001031, names from Pala to Palv.
            f[i] = user("155560010" + (10 + i), "Pal" + (char) ('a' + i));
            if (i < 21) befriend(f[i]);
        }
        FriendsAllPagerFragment all = open();
        BaseListFragment page = tab(all, 0, 0, 20);
        final ListView list = page.getList();
        assertEquals(21, list.getAdapter().getCount());   // 20 and the pending row
        assertEquals("Pala", first(list));

        // Pala drops the friendship and Palv gains one. After the refresh the list starts at Palb,
        // and Palv is the 21st friend, loaded by the next page.
        call(f[0][0], "/friends/remove", me);
        befriend(f[21]);
        pull(page.getView().findViewById(R.id.refresh));
        await(new Backend.Condition() {
            public boolean ok() { return "Palb".equals(first(list)); }
        });
        list.setSelection(19);   // the last row; the pending row below it asks for the next page
        await(new Backend.Condition() {
            public boolean ok() { return list.getAdapter().getCount() > 20 && list.getAdapter().getItem(20) != null; }
        });
        assertEquals("Palv", ((User) list.getAdapter().getItem(20)).name);
        list.setSelection(0);

        // The search box is the action view of the map_search item in the main screen's menu.
        final SearchView search = (SearchView) MenuItemCompat.getActionView(
                shadowOf(main).getOptionsMenu().findItem(R.id.map_search));
        // 'palc' has four characters, over the three-character minimum, so the friends search
        // runs; the wait allows up to two items.
        search.setQuery("palc", false);
        await(new Backend.Condition() {
            public boolean ok() { return list.getAdapter().getCount() <= 2 && "Palc".equals(first(list)); }
        });
        // 'pa' has two characters, so no search runs.
        search.setQuery("pa", false);   // shorter: back to the friends
        await(new Backend.Condition() {
            public boolean ok() { return "Palb".equals(first(list)) && rowOf(list, "Palb") != null; }
        });

        // A long press asks to remove the friend; the positive button confirms, and the backend's
        // friends list must no longer hold Palb.
        rowOf(list, "Palb").performLongClick();
        SignInTest.clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        await(new Backend.Condition() {
            public boolean ok() { return "Palc".equals(first(list)) && rowOf(list, "Palc") != null; }
        });
        assertTrue(!Backend.get("/friends/get?key=" + key + "&count=50").contains("Palb"));

        // The message button on a friend row opens the chat.
        rowOf(list, "Palc").findViewById(R.id.item_friends_btn_message).performClick();
        await(new Backend.Condition() {
            public boolean ok() { return MainScreenTest.current(main) instanceof ChatFragment; }
        });
    }

    /** J17: a visit to my profile lists the visitor; add sends a request and turns into message, which opens the chat. */
    @Test
    public void guestsPage() throws Exception {
        signIn("15556002000");
        String[] g = user("15556002011", "Gsta");
        // Gsta fetches the app user's profile, and that visit makes Gsta a guest.
        call(g[0], "/profile/get", me);
        final ListView list = tab(open(), 1, R.id.btn_guests, 1).getList();
        // A stranger's guest row offers add.
        assertEquals(main.getString(R.string.profile_actions_add_to_friends), text(list, "Gsta", R.id.item_guests_btn_action));
        rowOf(list, "Gsta").findViewById(R.id.item_guests_btn_action).performClick();
        await(new Backend.Condition() {
            public boolean ok() { return main.getString(R.string.friends_message).equals(text(list, "Gsta", R.id.item_guests_btn_action)); }
        });
        // After the add, the backend reports state 3 for Gsta, and the button has turned into
        // message.
        assertEquals("3", state(g));
        rowOf(list, "Gsta").findViewById(R.id.item_guests_btn_action).performClick();
        await(new Backend.Condition() {
            public boolean ok() { return MainScreenTest.current(main) instanceof ChatFragment; }
        });
    }

    /** J18: two requests on the counter; accepting drops the row, declining keeps it unhighlighted; each lowers the counter. */
    @Test
    public void followersPage() throws Exception {
        signIn("15556003000");
        String[] a = user("15556003011", "Fola");
        String[] b = user("15556003012", "Folb");
        // Both users ask the app's user for friendship, so the counter reaches 2.
        call(a[0], "/friends/add", me);
        call(b[0], "/friends/add", me);
        FriendsAllPagerFragment all = open();
        final TextView counter = (TextView) all.getView().findViewById(R.id.counter_friends);
        await(new Backend.Condition() {
            public boolean ok() { return counter.isShown() && "2".equals(counter.getText().toString()); }
        });
        final ListView list = tab(all, 2, R.id.btn_followers, 2).getList();
        // Accepting removes Fola's row, lowers the counter to 1 and leaves Fola's state at 2.
        rowOf(list, "Fola").findViewById(R.id.item_followers_btn_add).performClick();
        await(new Backend.Condition() {
            public boolean ok() { return rowOf(list, "Fola") == null && "1".equals(counter.getText().toString()); }
        });
        assertEquals("2", state(a));
        // Declining keeps Folb's row but hides its decline button. The counter at 0 hides rather
        // than showing 0.
        rowOf(list, "Folb").findViewById(R.id.item_followers_btn_remove).performClick();
        await(new Backend.Condition() {
            public boolean ok() { return shown(list, "Folb", R.id.item_followers_btn_remove) == View.GONE && !counter.isShown(); }
        });
        assertEquals("5", state(b));
    }

    /** J18: two followers added before either answer comes back: each answer drops its own row. */
    @Test
    public void twoFollowersAddedAtOnce() throws Exception {
        signIn("15556007000");
        call(user("15556007011", "Twoa")[0], "/friends/add", me);
        call(user("15556007012", "Twob")[0], "/friends/add", me);
        // Both add clicks go out before the looper runs, so both answers are pending at the same
        // time; the wait needs both rows gone.
        final ListView list = tab(open(), 2, R.id.btn_followers, 2).getList();
        for (int i = 0; i < list.getChildCount(); i++)   // top row first
            if (list.getChildAt(i).findViewById(R.id.item_followers_btn_add) != null)
                list.getChildAt(i).findViewById(R.id.item_followers_btn_add).performClick();
        await(new Backend.Condition() {
            public boolean ok() { return rowOf(list, "Twoa") == null && rowOf(list, "Twob") == null; }
        });
    }

    /** J19: users whose phones are in the phone's contacts, less friends, are recommended; add drops the row. */
    @Test
    public void recommendationsFromContacts() throws Exception {
        signIn("15556004000");
        // Reca is in the contacts and not a friend, Recb is in the contacts and a friend, and Recc
        // is not in the contacts.
        String[] r = user("15556004011", "Reca");
        befriend(user("15556004012", "Recb"));
        user("15556004013", "Recc");
        // Registers Contacts under the contacts authority, so queries of Phone.CONTENT_URI reach
        // it.
        Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
        // The first two numbers are Reca's and Recb's phones written with '+', brackets, spaces
        // and dashes, so they must match 15556004011 and 15556004012 in spite of the format;
        // 555-0100 matches no user.
        for (String phone : new String[] {"+1 (555) 600-4011", "+1 555 600 4012", "555-0100"}) {
            ContentValues v = new ContentValues();
            v.put(Phone.DISPLAY_NAME, phone);
            v.put(Phone.NUMBER, phone);
            RuntimeEnvironment.getApplication().getContentResolver().insert(Phone.CONTENT_URI, v);
        }
        FriendsAllPagerFragment all = open();
        // The friends API holds a bad key only around the click. The key is set back at once, and
        // the refusal toast is then awaited.
        API.getInstance().friends().setKey("signed-out");   // the first load fails (14)
        all.getView().findViewById(R.id.btn_recommendation).performClick();
        API.getInstance().friends().setKey(key);
        await(() -> "Wrong key, sign in again".equals(ShadowToast.getTextOfLatestToast()));
        all.getView().findViewById(R.id.btn_followers).performClick();   // back to the page: the contacts go again
        // Going back to recommendations loads them again with the right key.
        final BaseListFragment page = tab(all, 3, R.id.btn_recommendation, 1);
        final ListView list = page.getList();
        assertEquals("Reca", first(list));
        assertEquals(null, rowOf(list, "Recb"));   // a friend already
        assertEquals(null, rowOf(list, "Recc"));   // not in the contacts
        rowOf(list, "Reca").findViewById(R.id.item_recommendations_btn_add).performClick();
        await(new Backend.Condition() {
            public boolean ok() { return rowOf(list, "Reca") == null; }
        });
        assertEquals("3", state(r));

        ((BaseListRefreshableFragment) page).update();   // answered after the app closed (68)
        list.setVisibility(View.GONE);   // the answer shows the list again
        // The activity is destroyed while the update is still in flight. controller is set to null
        // so close skips it, and the wait checks that the late answer is handled.
        controller.pause().stop().destroy();
        controller = null;
        await(() -> list.getVisibility() == View.VISIBLE);
    }

    /** J20: a friend's profile, its friends tile, that user's friends: message for my friend, add for a stranger. */
    @Test
    public void anotherUsersFriends() throws Exception {
        signIn("15556005000");
        String[] x = user("15556005011", "Xena");
        String[] a = user("15556005012", "Xfra");
        String[] b = user("15556005013", "Xfrb");
        // Income, growth and weight are set on Xena's profile.
        Backend.get("/profile/update?key=" + x[0] + "&income=1&growth=170&weight=60");   // ProfileHolder needs them
        befriend(x);
        befriend(a);
        // Mutual adds make Xena a friend of Xfra and Xfrb. Her list then holds three users: the
        // app's user, Xfra (also the app user's friend) and Xfrb (a stranger to the app's user).
        for (String[] u : new String[][] {a, b}) {
            call(u[0], "/friends/add", x[1]);
            call(x[0], "/friends/add", u[1]);
        }
        // The app user's friends are Xena and Xfra, hence two rows.
        final ListView mine = tab(open(), 0, 0, 2).getList();
        rowOf(mine, "Xena").performClick();
        // Opens Xena's profile and waits until its friends pager has a page; the first child of
        // that page's first child is the tile that gets clicked.
        await(new Backend.Condition() {
            public boolean ok() { return main.findViewById(R.id.profile_vp_friends) != null
                    && ((ViewGroup) main.findViewById(R.id.profile_vp_friends)).getChildCount() > 0; }
        });
        ((ViewGroup) ((ViewGroup) main.findViewById(R.id.profile_vp_friends)).getChildAt(0)).getChildAt(0).performClick();
        await(new Backend.Condition() {
            public boolean ok() { return MainScreenTest.current(main) instanceof FriendsListFragment; }
        });
        final ListView list = rows((BaseListFragment) MainScreenTest.current(main), 3).getList();
        // Message shows only on a row that is also the app user's friend; add shows only on a
        // stranger's row.
        assertEquals(View.VISIBLE, shown(list, "Xfra", R.id.item_friend_other_btn_message));
        assertEquals(View.GONE, shown(list, "Xfra", R.id.item_friend_other_btn_add));
        assertEquals(View.GONE, shown(list, "Xfrb", R.id.item_friend_other_btn_message));
        rowOf(list, "Xfrb").findViewById(R.id.item_friend_other_btn_add).performClick();
        await(new Backend.Condition() {
            public boolean ok() { return main.getString(R.string.toast_friendship_send_ok).equals(ShadowToast.getTextOfLatestToast()); }
        });
        // The add leaves Xfrb in state 3, the same state a guest reaches after add.
        assertEquals("3", state(b));
    }

    /**
     * States 0/1/2/3/5 as the guests page shows them (message for a friend or a user I follow, add otherwise) and as
     * the followers page does (a pending request highlighted, declinable by long-press; a declined one plain); an add
     * the stand-in refuses (that user blocked me) leaves the button on "add".
     */
    @Test
    public void friendshipStatesAndAFailedAdd() throws Exception {
        signIn("15556006000");
        // The is_friend value each user is set up to reach. u is indexed by state, so u[4] stays
        // null.
        int[] states = {0, 1, 2, 3, 5};
        String[][] u = new String[6][];
        for (int st : states) {
            // Phones 15556006010 to 15556006015, skipping 14; each user visits the app user's
            // profile, so all five appear as guests.
            u[st] = user("1555600601" + st, "Sta" + st);
            call(u[st][0], "/profile/get", me);
        }
        // The calls below set the states the loop asserts: Sta1 asks the app's user, Sta2 is
        // mutual, the app's user asks Sta3, Sta5 asks and is removed, and Sta0 blocks the app's
        // user.
        call(u[1][0], "/friends/add", me);
        befriend(u[2]);
        call(key, "/friends/add", u[3][1]);
        call(u[5][0], "/friends/add", me);
        call(key, "/friends/remove", u[5][1]);
        call(u[0][0], "/profile/block", me);
        FriendsAllPagerFragment all = open();
        final ListView guests = tab(all, 1, R.id.btn_guests, 5).getList();
        String add = main.getString(R.string.profile_actions_add_to_friends);
        for (int st : states) {
            assertEquals("" + st, state(u[st]));
            // States 2 and 3 show message; states 0, 1 and 5 show add.
            assertEquals(st == 2 || st == 3 ? main.getString(R.string.friends_message) : add,
                    text(guests, "Sta" + st, R.id.item_guests_btn_action));
        }
        // Sta0 blocked the app's user, so the add is refused with a toast, and the button and
        // state stay as they were.
        rowOf(guests, "Sta0").findViewById(R.id.item_guests_btn_action).performClick();
        await(new Backend.Condition() {
            public boolean ok() { return "This user has blocked you".equals(ShadowToast.getTextOfLatestToast()); }
        });
        assertEquals(add, text(guests, "Sta0", R.id.item_guests_btn_action));
        assertEquals("0", state(u[0]));

        final ListView followers = tab(all, 2, R.id.btn_followers, 2).getList();
        // Sta1's pending request is light blue with a decline button; Sta5's declined one is white
        // without it.
        assertEquals(main.getResources().getColor(R.color.light_blue), background(followers, "Sta1"));
        assertEquals(View.VISIBLE, shown(followers, "Sta1", R.id.item_followers_btn_remove));
        assertEquals(main.getResources().getColor(R.color.white), background(followers, "Sta5"));
        assertEquals(View.GONE, shown(followers, "Sta5", R.id.item_followers_btn_remove));
        // A long press on a declined row opens no dialog.
        rowOf(followers, "Sta5").performLongClick();
        assertEquals(null, SignInTest.shownDialog());
        // A long press on a pending row asks to decline. Confirming hides the button and moves
        // Sta1 to state 5.
        rowOf(followers, "Sta1").performLongClick();
        SignInTest.clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        await(new Backend.Condition() {
            public boolean ok() { return shown(followers, "Sta1", R.id.item_followers_btn_remove) == View.GONE; }
        });
        assertEquals("5", state(u[1]));
    }

    /**
     * The row's background must be a ColorDrawable, or the cast throws ClassCastException; a row
     * that is not laid out throws NullPointerException.
     */
    static int background(ListView list, String name) {
        return ((android.graphics.drawable.ColorDrawable) rowOf(list, name).getBackground()).getColor();
    }

    /** Mutual follows: the user and the app's user are friends. */
    private void befriend(String[] u) throws Exception {
        // Both directions are needed: in the states test, only u asking gives state 1, and only
        // the app's user asking gives state 3.
        call(u[0], "/friends/add", me);
        call(key, "/friends/add", u[1]);
    }

    /** The phone's contacts provider as the app reads it: inserted phones, queried back. */
    public static class Contacts extends ContentProvider {
        /**
         * Rows in insertion order, each {display name, number}, kept per provider instance, so a
         * newly built provider starts empty.
         */
        private final java.util.List<Object[]> rows = new java.util.ArrayList<Object[]>();

        public boolean onCreate() { return true; }
        /**
         * Ignores the projection, selection and sort order, and returns every inserted row with
         * both columns.
         */
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] {Phone.DISPLAY_NAME, Phone.NUMBER});
            for (Object[] r : rows) c.addRow(r);
            return c;
        }
        /**
         * Returns the table uri it was given, not a uri for the new row.
         */
        public Uri insert(Uri uri, ContentValues v) {
            rows.add(new Object[] {v.get(Phone.DISPLAY_NAME), v.get(Phone.NUMBER)});
            return uri;
        }
        public String getType(Uri uri) { return null; }
        /**
         * delete and update change nothing and report 0 rows.
         */
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }
}
