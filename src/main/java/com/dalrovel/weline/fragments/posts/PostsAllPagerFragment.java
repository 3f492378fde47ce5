package com.dalrovel.weline.fragments.posts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.dalrovel.weline.R;
import com.dalrovel.weline.adapters.posts.PostsPagerAdapter;
import com.dalrovel.weline.base.BaseFragment;
import com.dalrovel.weline.logic.listeners.ImageListener;
import com.dalrovel.weline.logic.listeners.PostListener;
import com.dalrovel.weline.logic.listeners.TabListener;
import com.dalrovel.weline.net.model.common.UserNotification;
import com.dalrovel.weline.tools.NotificationMgr;
import com.dalrovel.weline.tools.Notifier;
import com.dalrovel.weline.widgets.NewsTypeSwitcher;

import java.util.concurrent.atomic.AtomicBoolean;

public class PostsAllPagerFragment extends BaseFragment implements TabListener, ViewPager.OnPageChangeListener {
    private PostsPagerAdapter adapter;
    private ImageListener imageListener;
    private OnPostsAllFragmentListener listener;
    private NewsTypeSwitcher ntsType;
    private ViewPager svpTabs;
    protected int currentType = NewsTypeSwitcher.ALL_NEWS;
    private AtomicBoolean isReady = new AtomicBoolean(false);

    private final int
            CHECK_PERIOD = 500,
            READY = 1;

    private Handler initializer = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case READY:
                    String tag = (String) msg.obj;
                    Log.d("BaseFragment", "PostsAllPagerFragment:ready for " + tag);
                    setHashtag(tag);
                    break;
            }
        }
    };
    private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extra = intent.getExtras();
            if (extra != null) {
                setNotification((UserNotification) extra.getSerializable(Notifier.EXTRA_CONTENT));
            }
        }
    };

    public static PostsAllPagerFragment newInstance() {
        return new PostsAllPagerFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new PostsPagerAdapter(getChildFragmentManager(), listener, this, imageListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(R.string.ab_title_posts);
        svpTabs.setAdapter(adapter);
        svpTabs.setOnPageChangeListener(this);
        onTabChanged(currentType);
        isReady.set(true);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(notificationReceiver, new IntentFilter(Notifier.EVENT_USER_NOTIFICATION));
        setNotification(NotificationMgr.getNotification());
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(notificationReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return initUI(inflater.inflate(R.layout.fragment_posts_all_pager, container, false));
    }

    private View initUI(View view) {
        ntsType = (NewsTypeSwitcher) view.findViewById(R.id.posts_all_nts_type);
        ntsType.setOnChangeSelectedItemListener(typeListener);
        svpTabs = (ViewPager) view.findViewById(R.id.posts_all_vp);
        return view;
    }

    private void updateFragment(int pos){
        BasePostsPagerFragment futureFragment = (BasePostsPagerFragment) adapter.getItem(pos);
        futureFragment.update();
    }

    @Override
    public void onTabChanged(int pos) {
        currentType = pos;
        if (svpTabs != null) {
            svpTabs.setCurrentItem(pos);
        }

        if (ntsType != null) {
            ntsType.setup(currentType, false);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.posts_base, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_create:
                if (listener != null) {
                    listener.onNewPost();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    // Polls until the fragment is resumed, then hands the hashtag over to the handler
    public void setIntentHashtag(final String hashtag) {
        initializer.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isReady.get()) {
                    initializer.removeCallbacksAndMessages(null);
                    Message msg = new Message();
                    msg.what = READY;
                    msg.obj = hashtag;
                    initializer.sendMessage(msg);
                } else {
                    initializer.postDelayed(this, CHECK_PERIOD);
                }
            }
        }, CHECK_PERIOD);
    }

    public void setHashtag(String hashtag) {
        if (adapter != null && svpTabs != null) {
            adapter.setPostsHashtag(hashtag);
            svpTabs.setCurrentItem(NewsTypeSwitcher.ALL_NEWS);
        }
    }

    private NewsTypeSwitcher.OnChangeSelectedItemListener typeListener = new NewsTypeSwitcher.OnChangeSelectedItemListener() {
        @Override
        public void OnChangeSelectedItem(int selectedItemId) {
            if (currentType != selectedItemId) {
                onTabChanged(selectedItemId);
            }
        }
    };

    public OnPostsAllFragmentListener getListener() {
        return listener;
    }

    public void setListener(OnPostsAllFragmentListener listener) {
        this.listener = listener;
    }

    public PostsAllPagerFragment listener(OnPostsAllFragmentListener listener) {
        this.listener = listener;
        return this;
    }

    public ImageListener getImageListener() {
        return imageListener;
    }

    public void setImageListener(ImageListener imageListener) {
        this.imageListener = imageListener;
    }

    public PostsAllPagerFragment imageListener(ImageListener imageListener) {
        this.imageListener = imageListener;
        return this;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

    @Override
    public void onPageSelected(int position) {
        currentType = position;
        ntsType.setup(currentType, false);
        updateFragment(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) { }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (adapter != null){
            adapter.getItem(svpTabs.getCurrentItem()).onActivityResult(requestCode, resultCode, data);
        }
    }

    private void setNotification(UserNotification notification) {
        if (notification != null) {
            if (ntsType != null) {
                ntsType.setCounterNotifications(notification.notReadNotifications);
            }
        }
    }

    @Override
    public void navigateFromTab() {
        super.navigateFromTab();
        if (svpTabs != null){
            updateFragment(svpTabs.getCurrentItem());
        }
    }

    public interface OnPostsAllFragmentListener extends PostListener {
        void onNewPost();
    }
}
