/*
 * Supplies four fixed pages to a view pager. Each is a list fragment for the same uid, and all
 * share one UserListener.
 */
package com.dalrovel.weline.adapters.friends;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.dalrovel.weline.base.BaseListRefreshableFragment;
import com.dalrovel.weline.fragments.friends.FollowersPagerFragment;
import com.dalrovel.weline.fragments.friends.FriendsPagerFragment;
import com.dalrovel.weline.fragments.friends.GuestsPagerFragment;
import com.dalrovel.weline.fragments.friends.RecommendationsPagerFragment;
import com.dalrovel.weline.logic.listeners.UserListener;

public class FriendsPagerAdapter extends FragmentPagerAdapter {
    public static final String TAG="FriendsPagerAdapter";

    /**
     * Built once in the constructor. getItem returns these same instances instead of creating new
     * ones.
     */
    protected BaseListRefreshableFragment[] fragments;
    protected int                      uid;


    public FriendsPagerAdapter(FragmentManager fm, int uid, UserListener listener) {
        super(fm);
        this.uid = uid;

        // Page order is 0 friends, 1 guests, 2 followers, 3 recommendations. getCount reads the
        // array length, so adding a page means growing this array.
        fragments = new BaseListRefreshableFragment[4];
        fragments[0] = FriendsPagerFragment
                .newInstance(uid)
                .listener(listener);
        fragments[1] = GuestsPagerFragment.newInstance(uid)
                .listener(listener);
        fragments[2] = FollowersPagerFragment.newInstance(uid)
                        .listener(listener);
        fragments[3] = RecommendationsPagerFragment.newInstance(uid)
                .listener(listener);
    }

    @Override
    public Fragment getItem(int position) {
        // A position outside 0 to 3 throws ArrayIndexOutOfBoundsException.
        return fragments[position];
    }

    @Override
    public int getCount() {
        return fragments.length;
    }

}
