/*
 * News tab: starts on the posts pager, with this controller handling its post and image events.
 * searchByHashtag passes a hashtag to the pager that is already on screen.
 */
package com.dalrovel.weline.logic.screen;

import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.dalrovel.weline.base.BaseActivity;
import com.dalrovel.weline.base.BaseFragment;
import com.dalrovel.weline.fragments.posts.PostsAllPagerFragment;

public class NewsTabController extends ProfileController implements PostsAllPagerFragment.OnPostsAllFragmentListener
{
    public NewsTabController(BaseActivity context, FragmentManager manager, OnTabListener listener)
    {
        super(context, manager, listener);
    }

    @Override
    public BaseFragment getStartFragment()
    {
        return PostsAllPagerFragment.newInstance()
                .listener(this)
                .imageListener(this);
    }

    public void searchByHashtag(String hashtag)
    {
        Log.d(TAG, "searching by hashtag:" + hashtag);
        // The cast needs the posts pager to be the current fragment, which holds only while the
        // tab is at its root.
        PostsAllPagerFragment postFragment = (PostsAllPagerFragment)getCurrentFragment();
        postFragment.setIntentHashtag(hashtag);
    }
}
