package com.dalrovel.weline.adapters.posts;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.dalrovel.weline.fragments.posts.FriendsPagerFragment;
import com.dalrovel.weline.fragments.posts.NotificationsPagerFragment;
import com.dalrovel.weline.fragments.posts.PostsPagerFragment;
import com.dalrovel.weline.logic.listeners.ImageListener;
import com.dalrovel.weline.logic.listeners.PostListener;
import com.dalrovel.weline.logic.listeners.TabListener;

/**
 * Three tabs: posts, friends and notifications, in that order. The fragments are created once and
 * reused by getItem.
 */
public class PostsPagerAdapter extends FragmentPagerAdapter {

	public static final String TAG = "PostsPagerAdapter";

	/**
	 * Built at field initialisation, so it already exists before the constructor attaches the
	 * listeners.
	 */
	protected PostsPagerFragment postsFragment = PostsPagerFragment.newInstance(null);
	protected FriendsPagerFragment friendsFragment;
	protected NotificationsPagerFragment notificationsFragment;

	public PostsPagerAdapter(FragmentManager fm, PostListener listener, TabListener tabListener, ImageListener imageListener) {
		super(fm);
		postsFragment.listener(listener).imageListener(imageListener);

		friendsFragment = FriendsPagerFragment.newInstance();
		friendsFragment.listener(listener).imageListener(imageListener);

		notificationsFragment = NotificationsPagerFragment.newInstance();
		notificationsFragment.listener(listener).imageListener(imageListener);
	}

	@Override
	public Fragment getItem(int position) {
		switch (position){
			case 0:
				return postsFragment;
			case 1:
				return friendsFragment;
			case 2:
				return notificationsFragment;
		}

		// Any position outside 0 to 2 falls back to the posts tab.
		return postsFragment;
	}

	@Override
	public int getCount() {
		return 3;
	}

	public void setPostsHashtag(String hashtag) {
		postsFragment.setHashtag(hashtag);
	}
}
