/*
 * Friends tab: starts on the friends pager with this controller as its listener, and takes all
 * profile, chat, gift and post navigation from ProfileController.
 */
package com.dalrovel.weline.logic.screen;

import android.support.v4.app.FragmentManager;

import com.dalrovel.weline.base.BaseActivity;
import com.dalrovel.weline.base.BaseFragment;
import com.dalrovel.weline.fragments.friends.FriendsAllPagerFragment;

public class FriendsTabController extends ProfileController
{
    public FriendsTabController(BaseActivity context, FragmentManager manager, OnTabListener listener)
    {
        super(context, manager, listener);
    }

    @Override
    public BaseFragment getStartFragment()
    {
        return FriendsAllPagerFragment.newInstance().listener(this);
    }
}
