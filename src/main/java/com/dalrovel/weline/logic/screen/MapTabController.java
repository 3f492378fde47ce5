/*
 * Map tab: starts on a map fragment that reports venue actions back to this controller, which
 * pushes the matching screens onto the tab's stack. It also builds profile holders wired to this
 * controller, so profile actions taken on the map stay in this tab.
 */
package com.dalrovel.weline.logic.screen;

import android.support.v4.app.FragmentManager;

import com.dalrovel.weline.base.BaseActivity;
import com.dalrovel.weline.base.BaseFragment;
import com.dalrovel.weline.fragments.map.GMapFragment;
import com.dalrovel.weline.fragments.map.VenueUsersFragment;
import com.dalrovel.weline.fragments.posts.PostCreateFragment;
import com.dalrovel.weline.holders.ProfileHolder;
import com.dalrovel.weline.net.model.common.Venue;
import com.dalrovel.weline.net.model.profile.FullUserData;

public class MapTabController extends ProfileController implements GMapFragment.OnGMapFragmentListener
{
    public MapTabController(BaseActivity context, FragmentManager manager, OnTabListener listener)
    {
        super(context, manager, listener);
    }


    @Override
    public BaseFragment getStartFragment()
    {
        GMapFragment mapFragment = new GMapFragment();
        mapFragment.setOnGMapFragmentListener(this);
        return mapFragment;
    }

    @Override
    public ProfileHolder getProfileHolder(BaseActivity act, FullUserData user)
    {
        // Every listener slot of the holder points at this controller, so post, user, purchase and
        // profile events from it push screens onto this tab.
        return new ProfileHolder(act, true).postListener(this).userListener(this).purchasesListener(this).listener(this);
    }

    @Override
    public void onSendPostToVenue(Venue venue)
    {
        // Each call builds a new fragment, so it is pushed with isFirstAttach true and replaces
        // the container.
        push(PostCreateFragment.newInstance(venue).listener(this), true);
    }

    @Override
    public void onVenueUsers(Venue venue)
    {
        // The venue users list also gets this controller as its map listener, so its map actions
        // come back here.
        push(VenueUsersFragment.newInstance(venue).listener(this).mapListener(this), true);
    }
}
