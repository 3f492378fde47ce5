/*
 * Shows one list of users for a given uid and relation type, as a standalone screen rather than a
 * refreshable pager page. On every onResume it sets the title, turns on the loading state and
 * requests the first twenty rows of that type. dataCallback passes a non-null result to setData,
 * and it clears the loading state whether or not the request succeeded. The first result builds a
 * FriendsOtherListAdapter inside a FriendsEndlessAdapter, which loads further pages with the same
 * uid and type. Later results only replace the rows.
 */
package com.dalrovel.weline.fragments.friends;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import com.dalrovel.weline.R;
import com.dalrovel.weline.adapters.friends.FriendsEndlessAdapter;
import com.dalrovel.weline.adapters.friends.FriendsOtherListAdapter;
import com.dalrovel.weline.base.BaseListFragment;
import com.dalrovel.weline.enums.FriendTypes;
import com.dalrovel.weline.logic.listeners.UserListener;
import com.dalrovel.weline.net.API;
import com.dalrovel.weline.net.callbacks.RetrofitTextCallback;
import com.dalrovel.weline.net.model.common.User;
import com.dalrovel.weline.net.model.friends.FriendsResponse;
import com.dalrovel.weline.tools.Utils;

import java.util.List;

import retrofit.client.Response;

public class FriendsListFragment extends BaseListFragment {

    /**
     * Page size shared by the first request and the endless adapter that loads later pages.
     */
    private final int COUNT_ROWS = 20;

    private int uid;
    private int type;
    private FriendsEndlessAdapter feaFriends;
    private FriendsOtherListAdapter flaFriends;
    private UserListener listener;

    /**
     * The one-argument form always shows the friend list of uid.
     */
    public static FriendsListFragment newInstance(int uid) {
        Bundle args = new Bundle();
        args.putInt(FriendsListFragment.ARGS.UID, uid);
        args.putInt(FriendsListFragment.ARGS.TYPE, FriendTypes.FRIEND.getType());
        FriendsListFragment inst = new FriendsListFragment();
        inst.setArguments(args);
        return inst;
    }

    public static FriendsListFragment newInstance(int uid, int type) {
        Bundle args = new Bundle();
        args.putInt(FriendsListFragment.ARGS.UID, uid);
        args.putInt(FriendsListFragment.ARGS.TYPE, type);
        FriendsListFragment inst = new FriendsListFragment();
        inst.setArguments(args);
        return inst;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            this.uid = args.getInt(FriendsListFragment.ARGS.UID);
            // A missing TYPE falls back to the friend type, the same value the one-argument
            // factory stores.
            this.type = args.getInt(FriendsListFragment.ARGS.TYPE, FriendTypes.FRIEND.getType());
        }
    }

    @Override
    protected String getNoItemsMessage() {
        return "Нет данных";
    }

    @Override
    public void onResume() {
        super.onResume();
        setDivider();
        // Only the friend type gets the friends title; any other type, for example the guest type,
        // shows the followers title.
        setTitle(type == FriendTypes.FRIEND.getType() ? R.string.ab_title_friends : R.string.ab_title_followers);
        setLoading(true);
        // Unlike the pager pages, this screen requests the first page on every resume, so coming
        // back to it reloads the rows.
        API.getInstance().friends().get(COUNT_ROWS, 0, type, uid, dataCallback);
    }

    private void setDivider() {
        list.setHeaderDividersEnabled(false);
        list.setFooterDividersEnabled(false);
        list.setDivider(new ColorDrawable(getResources().getColor(R.color.gray)));
        list.setDividerHeight(Utils.dpToPx(getActivity(), 1));
    }

    private RetrofitTextCallback<FriendsResponse> dataCallback = new RetrofitTextCallback<FriendsResponse>() {
        @Override
        public void onSuccess(FriendsResponse data, Response response) {
            super.onSuccess(data, response);
            // A null list skips setData, so the adapters are not built and any rows already shown
            // stay as they were.
            if (data.response != null) {
                setData(data.response);
            }
        }

        @Override
        protected void onComplete(boolean success) {
            super.onComplete(success);
            // onComplete runs on success and on failure, so the loading indicator is turned off
            // after a failed request too.
            setLoading(false);
        }
    };

    private void setData(List<User> users) {
        // The adapters are built once, with the uid, type and listener current at that moment; an
        // empty list still creates them. Later calls keep the endless adapter and only swap its
        // items.
        if(flaFriends == null) {
            flaFriends = new FriendsOtherListAdapter(getActivity(), users, listener);
            feaFriends = new FriendsEndlessAdapter(getActivity(), flaFriends, uid, type, COUNT_ROWS);
            setAdapter(feaFriends);
        } else {
            flaFriends.updateItems(users);
        }
    }

    public UserListener getListener() {
        return listener;
    }

    public void setListener(UserListener listener) {
        this.listener = listener;
    }

    /**
     * Chaining form of setListener; the listener reaches the adapter only if it is set before the
     * first data arrives.
     */
    public FriendsListFragment listener(UserListener listener) {
        this.listener = listener;
        return this;
    }

    public static class ARGS {
        public static final String TYPE = "type";
        public static final String UID = "uid";
    }
}
