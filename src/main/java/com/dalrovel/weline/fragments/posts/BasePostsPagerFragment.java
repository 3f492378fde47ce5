/*
 * Shared base for the posts pager tabs: once the view exists it binds the sort switcher, search
 * widget, empty text and progress bar from fragment_post_list_refreshable, and it keeps the feed
 * type and sort that subclasses set and read. When the user picks a sort in the switcher, the new
 * index goes into currentSort and then the setSort hook runs, which subclasses override. While the
 * fragment is resumed it listens for local player status broadcasts and passes the playing flag
 * and track id to onUpdateStatePlayer, so subclasses can redraw their rows. Subclasses also supply
 * update() to reload their data.
 */
package com.dalrovel.weline.fragments.posts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalrovel.weline.R;
import com.dalrovel.weline.base.BaseListRefreshableHeaderFragment;
import com.dalrovel.weline.logic.listeners.ImageListener;
import com.dalrovel.weline.logic.listeners.PostListener;
import com.dalrovel.weline.player.WelinePlayer;
import com.dalrovel.weline.tools.Utils;
import com.dalrovel.weline.widgets.NewsSortSwitcher;
import com.dalrovel.weline.widgets.NewsTypeSwitcher;
import com.dalrovel.weline.widgets.SearchWidget;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public abstract class BasePostsPagerFragment extends BaseListRefreshableHeaderFragment implements OnRefreshListener {
    protected long uid;

    protected View header;

    protected PostListener listener;
    protected ImageListener imageListener;

    protected NewsSortSwitcher nssSort;
    protected SearchWidget swSearch;
    protected TextView tvEmpty;
    protected ProgressBar pbLoading;

    /**
     * NewsTypeSwitcher.ALL_NEWS = all posts, FRIENDS = friends feed, NOTIFICATIONS = notifications;
     * getEmptyText maps these to strings and returns 0 for any other value.
     */
    protected int currentType = NewsTypeSwitcher.ALL_NEWS;

    protected int currentSort = NewsSortSwitcher.BY_TIME;

    protected int dividerColor;
    protected int dividerHeight;

    public BasePostsPagerFragment() {
    }

    /**
     * Fluent setter that returns this so it can be chained after newInstance(); adapters built
     * later take whatever value this field holds at that moment.
     */
    public BasePostsPagerFragment listener(PostListener listener) {
        this.listener = listener;
        return this;
    }

    public BasePostsPagerFragment imageListener(ImageListener imageListener) {
        this.imageListener = imageListener;
        return this;
    }

    public int getContentView() {
        return R.layout.fragment_post_list_refreshable;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Worked out once, before any view exists, so showDivider can reuse them; the height is 1
        // dp converted to pixels for the current screen.
        dividerColor = getResources().getColor(R.color.blue);
        dividerHeight = Utils.dpToPx(getActivity(), 1);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Views are looked up only here, so nssSort, swSearch, tvEmpty and pbLoading stay null
        // until this point; setTabView and the show methods check for null before they touch
        // nssSort or swSearch.
        initUI(view);
    }

    private View initUI(View v) {
        nssSort = (NewsSortSwitcher) v.findViewById(R.id.posts_all_nsw_sort);
        // Sort changes reach setSort only after this listener is attached, so a switch made before
        // the view exists has no effect on currentSort.
        nssSort.setOnChangeSelectedItemListener(sortListener);

        swSearch = (SearchWidget) v.findViewById(R.id.posts_all_sw_search);

        tvEmpty = (TextView) v.findViewById(R.id.empty);
        pbLoading = (ProgressBar) v.findViewById(R.id.progress);

        return v;
    }

    /**
     * Returns the empty-state TextView bound in initUI, which is null before onViewCreated.
     */
    protected View getEmptyView() {
        return tvEmpty;
    }

    protected ProgressBar getProgressView() {
        return pbLoading;
    }

    @Override
    protected int getEmptyText() {
        int res = 0;
        switch (currentType) {
            case NewsTypeSwitcher.ALL_NEWS:
                res = R.string.posts_no_posts;
                break;

            case NewsTypeSwitcher.FRIENDS:
                res = R.string.posts_no_friend_posts;
                break;

            case NewsTypeSwitcher.NOTIFICATIONS:
                res = R.string.posts_no_notifications;
                break;
        }
        return res;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loading state is cleared first; subclasses call super.onResume and may then show loading
        // again, as the tabs do when no adapter is cached yet.
        stopLoading();
        // Paired with the unregister in onPause, so player broadcasts reach onUpdateStatePlayer
        // only while the fragment is resumed.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(playerReceiver, new IntentFilter(WelinePlayer.ACTION_CHANGE_STATUS));
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(playerReceiver);
    }

    /**
     * Does nothing while list is null; hiding swaps in a transparent drawable and leaves the
     * earlier divider height as it was.
     */
    protected void showDivider(boolean bool) {
        if (list != null) {
            if (bool) {
                list.setDivider(new ColorDrawable(dividerColor));
                list.setDividerHeight(dividerHeight);
            } else {
                list.setDivider(new ColorDrawable(Color.TRANSPARENT));
            }
        }
    }

    NewsSortSwitcher.OnChangeSelectedItemListener sortListener = new NewsSortSwitcher.OnChangeSelectedItemListener() {
        @Override
        public void OnChangeSelectedItem(int index) {
            // The switcher index is stored as is; getSort later maps it to 1 for BY_TIME or 2 for
            // any other index.
            currentSort = index;
            setSort();
        }
    };

    /**
     * Hook run after each sort change and empty here; an override decides whether to reload.
     */
    protected void setSort() {

    }

    /**
     * Pushes the stored currentSort back into the switcher, for example when a tab is shown again.
     */
    protected void setTabView() {
        if (nssSort != null) {
            nssSort.setSelected(currentSort, false);
        }
    }

    protected void showSorter(boolean bool) {
        if (nssSort != null) {
            nssSort.setVisibility(bool ? View.VISIBLE : View.GONE);
        }
    }

    protected void showSearch(boolean bool) {
        if (swSearch != null) {
            swSearch.setVisibility(bool ? View.VISIBLE : View.GONE);
        }
    }

    protected abstract void update();

    protected int getSort() {
        // BY_TIME gives 1 and any other index gives 2, for example BY_POPULARITY gives 2.
        return (currentSort == NewsSortSwitcher.BY_TIME) ? 1 : 2;
    }

    BroadcastReceiver playerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // If an extra is missing, the defaults give not playing and track id -1.
            boolean isPlay = intent.getBooleanExtra(WelinePlayer.PARAM_IS_PLAYING, false);
            int currentTrack = intent.getIntExtra(WelinePlayer.PARAM_CURRENT_ID, -1);

            onUpdateStatePlayer(isPlay, currentTrack);
        }
    };

    protected abstract void onUpdateStatePlayer(boolean isPlay, int currentTrack);
}
