/*
 * Shows a paged list of the users who follow the account given by uid, as one refreshable page of
 * the friends pager. The request for the first twenty rows is sent from loadData, which this class
 * runs on pull-to-refresh. onResume itself only shows the loading state, or shows again the list
 * that was already built. The response goes through followersCallback into setData. On the first
 * non-empty data, setData builds a FollowersListAdapter wrapped in a FriendsEndlessAdapter, and on
 * later data it only swaps the rows of that same inner adapter. The listener is handed over only
 * when the adapter is created, so it must be set before the first data arrives.
 */
package com.dalrovel.weline.fragments.friends;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;

import com.dalrovel.weline.R;
import com.dalrovel.weline.adapters.friends.FollowersListAdapter;
import com.dalrovel.weline.adapters.friends.FriendsEndlessAdapter;
import com.dalrovel.weline.base.BaseListRefreshableFragment;
import com.dalrovel.weline.enums.FriendTypes;
import com.dalrovel.weline.logic.listeners.UserListener;
import com.dalrovel.weline.net.API;
import com.dalrovel.weline.net.callbacks.RetrofitTextCallback;
import com.dalrovel.weline.net.model.common.User;
import com.dalrovel.weline.net.model.friends.FriendsResponse;
import com.dalrovel.weline.tools.Utils;

import java.util.List;

import retrofit.client.Response;

@SuppressWarnings("ALL")
public class FollowersPagerFragment extends BaseListRefreshableFragment {

    /**
     * Page size: the first request asks for rows 0 to 19, and the endless adapter gets the same
     * count for the pages it loads later.
     */
    private final int COUNT_ROWS = 20;

    private int uid;
    private FriendsEndlessAdapter feaFollowers;
    private FollowersListAdapter fla;
    private UserListener listener;

    /**
     * uid is kept in the arguments Bundle so onCreate can read it back, including when the system
     * recreates the fragment.
     */
    public static FollowersPagerFragment newInstance(int uid) {
        Bundle args = new Bundle();
        args.putInt(FollowersPagerFragment.ARGS.UID, uid);
        FollowersPagerFragment inst = new FollowersPagerFragment();
        inst.setArguments(args);
        return inst;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            this.uid = args.getInt(FollowersPagerFragment.ARGS.UID);
        }
    }

    @Override
    protected String getNoItemsMessage() {
        return getString(R.string.friends_label_no_followers);
    }

    @Override
    public void onResume() {
        super.onResume();
        setDivider();
        // A null feaFollowers means no data has been shown yet, so only the loading view appears;
        // the request is not sent from here.
        if (feaFollowers == null) {
            showLoading();
        } else {
            showList(feaFollowers);
        }
    }

    @Override
    public void loadData() {
        super.loadData();
        // The offset is always 0, so a refresh brings back the first page instead of appending to
        // the list.
        API.getInstance().friends().get(COUNT_ROWS, 0, FriendTypes.FOLLOWER.getType(), uid, followersCallback);
    }

    private void setDivider() {
        list.setHeaderDividersEnabled(false);
        list.setFooterDividersEnabled(false);
        list.setDivider(new ColorDrawable(getResources().getColor(R.color.gray)));
        list.setDividerHeight(Utils.dpToPx(getActivity(), 1));
    }

    @Override
    public void onRefreshStarted(View view) {
        // The request goes out before the base class handles the start of the refresh.
        loadData();
        super.onRefreshStarted(view);
    }

    private RetrofitTextCallback<FriendsResponse> followersCallback = new RetrofitTextCallback<FriendsResponse>() {
        @Override
        public void onSuccess(FriendsResponse data, Response response) {
            super.onSuccess(data, response);
            setData(data.response);
        }

        @Override
        protected void onComplete(boolean success) {
            super.onComplete(success);
            // onComplete runs after success and failure alike, so the loading view is replaced
            // even when the request fails.
            showList();
        }
    };

    private void setData(List<User> users) {
        showList();
        // A null or empty list shows the empty message instead of building adapters.
        if (users != null && users.size() > 0) {
            // On later results the existing adapters are kept and only their rows are replaced, so
            // the endless adapter keeps its uid, follower type and page size.
            if(fla == null) {
                fla = new FollowersListAdapter(getActivity(), users, listener);
                feaFollowers = new FriendsEndlessAdapter(getActivity(), fla, uid, FriendTypes.FOLLOWER.getType(),
                        COUNT_ROWS);
                setAdapter(feaFollowers);
            } else {
                fla.updateItems(users);
            }
        } else {
            showEmpty("У вас нет подписчиков");
        }
    }

    public UserListener getListener() {
        return listener;
    }

    public void setListener(UserListener listener) {
        this.listener = listener;
    }

    /**
     * Chaining form of setListener, for example newInstance(uid).listener(l); it only takes effect
     * if called before the adapter is built.
     */
    public FollowersPagerFragment listener(UserListener listener) {
        this.listener = listener;
        return this;
    }

    public static class ARGS {
        public static final String UID = "uid";
    }
}
