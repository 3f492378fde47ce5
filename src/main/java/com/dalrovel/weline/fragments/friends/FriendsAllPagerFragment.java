/*
 * Hosts the friends section: a FriendsListSwitcher tab strip above a ViewPager whose pages come
 * from a FriendsPagerAdapter. That adapter is built once in onCreate for the uid of the signed-in
 * user. The strip and the pager drive each other: tapping a tab scrolls the pager, and swiping the
 * pager selects the matching tab and asks the page now shown to update. currentTab is their shared
 * state; it is read from the arguments and applied again on every resume. While the fragment is
 * resumed, a local broadcast receiver keeps the unconfirmed-friends counter on the strip current,
 * and onPause removes that receiver.
 */
package com.dalrovel.weline.fragments.friends;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalrovel.weline.R;
import com.dalrovel.weline.adapters.friends.FriendsPagerAdapter;
import com.dalrovel.weline.base.BaseFragment;
import com.dalrovel.weline.base.BaseListRefreshableFragment;
import com.dalrovel.weline.logic.listeners.UserListener;
import com.dalrovel.weline.net.model.common.UserNotification;
import com.dalrovel.weline.tools.NotificationMgr;
import com.dalrovel.weline.tools.Notifier;
import com.dalrovel.weline.tools.PrefStorage;
import com.dalrovel.weline.widgets.FriendsListSwitcher;

public class FriendsAllPagerFragment extends BaseFragment {

    private FriendsListSwitcher flsSwitch;
    private FriendsPagerAdapter adapter;
    private ViewPager svpTabs;
    /**
     * Index of the selected page; it is kept across pause and resume so the pager comes back to
     * the same tab.
     */
    private int currentTab = FriendsListSwitcher.FRIENDS;
    private UserListener listener;


    public static FriendsAllPagerFragment newInstance() {
        return new FriendsAllPagerFragment();
    }

    /**
     * The tab index is stored under ARGS.TAB and read back in onCreate.
     */
    public static FriendsAllPagerFragment newInstance(int tab) {
        FriendsAllPagerFragment inst =  new FriendsAllPagerFragment();
        Bundle args = new Bundle();
        args.putInt(ARGS.TAB, tab);
        inst.setArguments(args);
        return inst;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // Without a TAB argument the first tab, FRIENDS, is selected.
            currentTab = args.getInt(ARGS.TAB, currentTab);
        }
        int uid = PrefStorage.getInstance(getActivity()).getUserUid();
        // The listener is read only here, so listener(...) or setListener must be called before
        // onCreate; a later change never reaches the pages.
        adapter = new FriendsPagerAdapter(getChildFragmentManager(), uid, listener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // svpTabs and flsSwitch already exist at this point, because the fragment lifecycle runs
        // onCreateView before onResume.
        svpTabs.setAdapter(adapter);
        flsSwitch.setSelected(currentTab);
        svpTabs.setCurrentItem(currentTab);
        // The receiver is registered only while resumed and is paired with the unregister in
        // onPause, so broadcasts sent while paused are not received.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(notificationReceiver,
                new IntentFilter(Notifier.EVENT_USER_NOTIFICATION));
        // Reads the stored notification so the counter also reflects changes that were broadcast
        // while the receiver was not registered.
        setNotification(NotificationMgr.getNotification());
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(notificationReceiver);
    }

    private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle data = intent.getExtras();
            if (data != null) {
                // The extra is cast to UserNotification; if the extra is missing the value is
                // null, and setNotification ignores null.
                setNotification((UserNotification) data.getSerializable(Notifier.EXTRA_CONTENT));
            }
        }
    };

    private ViewPager.OnPageChangeListener pagerListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Storing the position here means the next onResume selects this page again instead of
            // the initial tab.
            currentTab = position;
            flsSwitch.setSelected(position, false);
            // Every page selection, from a swipe or from a tab tap, calls update on the page now
            // shown.
            updateFragment(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    private void updateFragment(int pos) {
        // Every page the adapter returns must be a BaseListRefreshableFragment, or this cast
        // throws ClassCastException.
        BaseListRefreshableFragment fragment = (BaseListRefreshableFragment)adapter.getItem(pos);
        fragment.update();
    }

    private void setNotification(UserNotification notification) {
        if (notification == null) {
            return;
        }
        // Skips the counter when the view, and so the strip, has not been created.
        if (flsSwitch != null) {
            flsSwitch.setCounterFriends(notification.notConfirmedFriends);
        }
    }

    private FriendsListSwitcher.OnChangeSelectedItemListener switchListener = new FriendsListSwitcher.OnChangeSelectedItemListener() {
        @Override
        public void OnChangeSelectedItem(int selectedItemId) {
            currentTab = selectedItemId;
            // Smooth-scrolls the pager; when the page changes, ViewPager also calls
            // pagerListener.onPageSelected, which updates the page.
            svpTabs.setCurrentItem(currentTab, true);
        }
    };

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setTitle(R.string.friends_title);
		return initUI(inflater.inflate(R.layout.fragment_friends_all_pager, container, false));
	}

	@SuppressWarnings("ConstantConditions")
	private View initUI(View v) {
        flsSwitch = (FriendsListSwitcher) v.findViewById(R.id.friends_all_fls_tabs);
        flsSwitch.setOnChangeSelectedItemListener(switchListener);
        svpTabs = (ViewPager) v.findViewById(R.id.friends_all_pager_vp);
        svpTabs.setOnPageChangeListener(pagerListener);
		return v;
	}

    public FriendsAllPagerFragment listener(UserListener listener) {
        this.listener = listener;
        return this;
    }

    public UserListener getListener() {
        return listener;
    }

    public void setListener(UserListener listener) {
        this.listener = listener;
    }

    @Override
    public void navigateFromTab() {
        super.navigateFromTab();
        // Asks NotificationMgr to load notifications when the user navigates away from this tab.
        NotificationMgr.load();
    }

    public static class ARGS {
        public static final String TAB = "TAB";
    }
}
