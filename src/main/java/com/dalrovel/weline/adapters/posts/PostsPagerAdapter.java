package com.dalrovel.weline.adapters.posts;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.dalrovel.weline.fragments.posts.BasePostsPagerFragment;
import com.dalrovel.weline.fragments.posts.FriendsPagerFragment;
import com.dalrovel.weline.fragments.posts.NotificationsPagerFragment;
import com.dalrovel.weline.fragments.posts.PostsPagerFragment;
import com.dalrovel.weline.logic.listeners.ImageListener;
import com.dalrovel.weline.logic.listeners.PostListener;
import com.dalrovel.weline.logic.listeners.TabListener;

/**
 * Three tabs: posts, friends and notifications, in that order. The fragments are created once and
 * reused by getItem, unless the fragment manager restores its own, which then take their place.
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
	private PostListener listener;
	private ImageListener imageListener;

	public PostsPagerAdapter(FragmentManager fm, PostListener listener, TabListener tabListener, ImageListener imageListener) {
		super(fm);
		this.listener = listener;
		this.imageListener = imageListener;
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

	/**
	 * A tab fragment the fragment manager restored (e.g. after rotation) is the one shown, so it gets
	 * the listeners and replaces the adapter's own.
	 */
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		BasePostsPagerFragment fragment = (BasePostsPagerFragment) super.instantiateItem(container, position);
		fragment.listener(listener).imageListener(imageListener);
		switch (position){
			case 0:
				postsFragment = (PostsPagerFragment) fragment;
				break;
			case 1:
				friendsFragment = (FriendsPagerFragment) fragment;
				break;
			case 2:
				notificationsFragment = (NotificationsPagerFragment) fragment;
				break;
		}
		return fragment;
	}

	@Override
	public int getCount() {
		return 3;
	}

	public void setPostsHashtag(String hashtag) {
		postsFragment.setHashtag(hashtag);
	}
}
