package com.dalrovel.weline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrovel.weline.base.BaseListFragment;
import com.dalrovel.weline.fragments.friends.FriendsAllPagerFragment;
import com.dalrovel.weline.fragments.messages.ChatFragment;
import com.dalrovel.weline.net.model.common.User;
import com.dalrovel.weline.tools.PrefStorage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FriendsTest {

    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private String key;
    private int me;

    @After
    public void close() {
        if (controller != null) controller.pause().stop().destroy();
    }

    /** Another user on the stand-in with a name: {key, uid}. */
    static String[] user(String phone, String name) throws Exception {
        String[] u = Backend.signIn(phone);
        Backend.get("/profile/update?key=" + u[0] + "&name=" + name + "&surname=Test");
        return u;
    }

    static void call(String key, String path, Object uid) throws Exception {
        Backend.get(path + "?key=" + key + "&uid=" + uid);
    }

    private void signIn(String phone) throws Exception {
        me = Backend.signInApp(phone);
        key = PrefStorage.getInstance(RuntimeEnvironment.getApplication()).getUserKey();
    }

    /** Starts the main screen and opens the Friends tab. */
    private FriendsAllPagerFragment open() throws Exception {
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
        if (btn != 0) all.getView().findViewById(btn).performClick();
        ViewPager pager = (ViewPager) all.getView().findViewById(R.id.friends_all_pager_vp);
        BaseListFragment page = (BaseListFragment) ((android.support.v4.app.FragmentPagerAdapter) pager
                .getAdapter()).getItem(tab);
        rows(page, n);
        return page;
    }

    private ListView rows(final BaseListFragment page, final int n) throws Exception {
        await(new Backend.Condition() {
            public boolean ok() { return page.getList() != null && page.getList().getAdapter() != null
                    && page.getList().getAdapter().getCount() >= n && page.getList().getChildCount() > 0; }
        });
        return page.getList();
    }

    static View row(ListView list, int pos) {
        return list.getChildAt(pos - list.getFirstVisiblePosition());
    }

    static String name(ListView list, int pos, int id) {
        return list.getChildCount() > pos ? ((TextView) row(list, pos).findViewById(id)).getText().toString() : null;
    }

    static String first(ListView list) {
        Object u = list.getAdapter() == null || list.getAdapter().isEmpty() ? null : list.getAdapter().getItem(0);
        return u == null ? null : ((User) u).name;
    }

    static void await(Backend.Condition c) throws Exception {
        Backend.await(c);
    }

    /** Drags the list's pull-to-refresh layout down by 200 px. */
    static void pull(View ptr) {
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
        String[][] f = new String[22][];
        for (int i = 0; i < 22; i++) {
            f[i] = user("155560010" + (10 + i), "Pal" + (char) ('a' + i));
            if (i < 21) befriend(f[i]);
        }
        FriendsAllPagerFragment all = open();
        BaseListFragment page = tab(all, 0, 0, 20);
        final ListView list = page.getList();
        assertEquals(21, list.getAdapter().getCount());   // 20 and the pending row
        assertEquals("Pala Test", name(list, 0, R.id.item_friends_tv_name));

        call(f[0][0], "/friends/remove", me);
        befriend(f[21]);
        pull(page.getView().findViewById(R.id.refresh));
        await(new Backend.Condition() {
            public boolean ok() { return "Palb Test".equals(name(list, 0, R.id.item_friends_tv_name)); }
        });
        list.setSelection(19);   // the last row; the pending row below it asks for the next page
        await(new Backend.Condition() {
            public boolean ok() { return list.getAdapter().getCount() > 20 && list.getAdapter().getItem(20) != null; }
        });
        assertEquals("Palv", ((User) list.getAdapter().getItem(20)).name);
        list.setSelection(0);

        final SearchView search = (SearchView) MenuItemCompat.getActionView(
                shadowOf(main).getOptionsMenu().findItem(R.id.map_search));
        search.setQuery("palc", false);
        await(new Backend.Condition() {
            public boolean ok() { return list.getAdapter().getCount() <= 2 && "Palc".equals(first(list)); }
        });
        search.setQuery("pa", false);   // shorter: back to the friends
        await(new Backend.Condition() {
            public boolean ok() { return "Palb Test".equals(name(list, 0, R.id.item_friends_tv_name)); }
        });

        row(list, 0).performLongClick();
        SignInTest.clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        await(new Backend.Condition() {
            public boolean ok() { return "Palc Test".equals(name(list, 0, R.id.item_friends_tv_name)); }
        });
        assertTrue(!Backend.get("/friends/get?key=" + key + "&count=50").contains("Palb"));

        row(list, 0).findViewById(R.id.item_friends_btn_message).performClick();
        await(new Backend.Condition() {
            public boolean ok() { return MainScreenTest.current(main) instanceof ChatFragment; }
        });
    }

    /** Mutual follows: the user and the app's user are friends. */
    private void befriend(String[] u) throws Exception {
        call(u[0], "/friends/add", me);
        call(key, "/friends/add", u[1]);
    }
}
