/*
 * Checks the main activity's bottom tabs and badges against the backend. A friend request sent
 * before start must show as a count of 1 on the Friends badge, and the tabs must swap the fragment
 * held in the container. The notification banner pushes the settings screen, and Back pops it so
 * the Friends screen returns with no settings fragment left behind. Each check polls a condition
 * through Backend.await instead of asserting at once, so it tolerates screens that change only
 * after server replies and fragment transactions.
 */
package com.dalrovel.weline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.dalrovel.weline.fragments.friends.FriendsAllPagerFragment;
import com.dalrovel.weline.fragments.map.GMapFragment;
import com.dalrovel.weline.fragments.profile.ProfileSettingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @org.junit.After
    public void close() {
        // Runs after every test, whether it passed or failed.
        Backend.closeAll();
    }

    /**
     * Returns the fragment now in the main container, or null when there is none. MapTest reuses
     * this helper to tell which screen is showing.
     */
    static Fragment current(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** J5: Map first, tabs switch, a friend request shows on the Friends badge, the banner opens the settings. */
    @Test
    public void tabsBadgesAndProfileBanner() throws Exception {
        int me = Backend.signInApp("15550003333");
        String[] other = Backend.signIn("15550004444");
        // The other user asks to be friends before the main screen starts, so the badge must count
        // a request that was already pending rather than one that arrives live.
        Backend.get("/friends/add?key=" + other[0] + "&uid=" + me);

        final MainActivity main = Backend.startMain();
        assertTrue(current(main) instanceof GMapFragment);

        final TextView friendsBadge = (TextView) main.findViewById(R.id.counter_friends);
        Backend.await(new Backend.Condition() {
            public boolean ok() { return friendsBadge.getVisibility() == View.VISIBLE
                    && "1".equals(friendsBadge.getText().toString()); }
        });

        main.findViewById(R.id.main_tabs_friends).performClick();
        Backend.await(new Backend.Condition() {
            public boolean ok() { return current(main) instanceof FriendsAllPagerFragment; }
        });

        final View banner = main.findViewById(R.id.main_tv_notification);
        Backend.await(new Backend.Condition() {
            public boolean ok() { return banner.getVisibility() == View.VISIBLE; }
        });
        banner.performClick();
        Backend.await(new Backend.Condition() {
            public boolean ok() { return current(main) instanceof ProfileSettingsFragment; }
        });
        // Back must pop the settings screen that the banner pushed and return to the Friends
        // screen it was opened over.
        main.onBackPressed();
        Backend.await(new Backend.Condition() {
            public boolean ok() { return current(main) instanceof FriendsAllPagerFragment; }
        });
        for (Fragment f : main.getSupportFragmentManager().getFragments())   // a popped screen is removed
            assertFalse(f instanceof ProfileSettingsFragment);
        main.findViewById(R.id.main_tabs_map).performClick();
        Backend.await(new Backend.Condition() {
            public boolean ok() { return current(main) instanceof GMapFragment; }
        });
    }
}
