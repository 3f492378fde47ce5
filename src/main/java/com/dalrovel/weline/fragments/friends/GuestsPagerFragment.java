/*
 * Shows the guests of the account uid as a refreshable pager page, built the same way as the
 * followers page. onResume only shows the loading state, or shows again the existing adapter. The
 * first twenty rows are requested in loadData, which this class runs on pull-to-refresh.
 * dataCallback hands the result to setData and then shows the list whatever the outcome. On the
 * first non-empty result, setData builds a GuestsListAdapter inside a FriendsEndlessAdapter for
 * the guest type; after that it only replaces the rows.
 */
package com.dalrovel.weline.fragments.friends;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;

import com.dalrovel.weline.R;
import com.dalrovel.weline.adapters.friends.FriendsEndlessAdapter;
import com.dalrovel.weline.adapters.friends.GuestsListAdapter;
import com.dalrovel.weline.base.BaseListRefreshableFragment;
import com.dalrovel.weline.enums.FriendTypes;
import com.dalrovel.weline.logic.listeners.UserListener;
import com.dalrovel.weline.net.API;
import com.dalrovel.weline.net.callbacks.RetrofitTextCallback;
import com.dalrovel.weline.net.model.common.User;
import com.dalrovel.weline.net.model.friends.FriendsResponse;
import com.dalrovel.weline.tools.Utils;

import java.util.List;

import retrofit.Callback;
import retrofit.client.Response;

public class GuestsPagerFragment extends BaseListRefreshableFragment {

    /**
     * Page size shared by the first request and the endless adapter that loads later pages.
     */
    private final int COUNT_ROWS = 20;

    private int uid;
    private FriendsEndlessAdapter feaGuests;
    private GuestsListAdapter gla;
    private UserListener listener;


    /**
     * uid travels in the arguments Bundle, so it is still there when the fragment is recreated.
     */
    public static GuestsPagerFragment newInstance(int uid) {
        Bundle args = new Bundle();
        args.putInt(GuestsPagerFragment.ARGS.UID, uid);
        GuestsPagerFragment inst = new GuestsPagerFragment();
        inst.setArguments(args);
        return inst;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            this.uid = args.getInt(GuestsPagerFragment.ARGS.UID);
        }
    }

    @Override
    protected String getNoItemsMessage() {
        return getString(R.string.friends_label_no_guests);
    }

    @Override
    public void onResume() {
        super.onResume();
        setDivider();
        // A null feaGuests means no data has been shown yet; the request itself is not sent from
        // here.
        if (feaGuests == null) {
            showLoading();
        } else {
            showList(feaGuests);
        }
    }

    @Override
    public void loadData() {
        super.loadData();
        // The offset is always 0, so a refresh fetches the first page again.
        API.getInstance().friends().get(COUNT_ROWS, 0, FriendTypes.GUEST.getType(), uid, dataCallback);
    }

    private void setDivider() {
        list.setHeaderDividersEnabled(false);
        list.setFooterDividersEnabled(false);
        list.setDivider(new ColorDrawable(getResources().getColor(R.color.gray)));
        list.setDividerHeight(Utils.dpToPx(getActivity(), 1));
    }

    /**
     * Declared as the plain Retrofit Callback type, which is all the get call needs.
     */
    private Callback<FriendsResponse> dataCallback = new RetrofitTextCallback<FriendsResponse>() {
        @Override
        public void onSuccess(FriendsResponse data, Response response) {
            super.onSuccess(data, response);
            setData(data.response);
        }

        @Override
        protected void onComplete(boolean success) {
            super.onComplete(success);
            showList();
        }
    };

    private void setData(List<User> users) {
        showList();
        // A null or empty result shows the no-guests message; an adapter built earlier is kept for
        // the next non-empty result.
        if (users != null && users.size() > 0) {
            // Later results go through updateItems, so the endless adapter keeps its uid, guest
            // type and page size.
            if(gla == null) {
                gla = new GuestsListAdapter(getActivity(), users, listener);
                feaGuests = new FriendsEndlessAdapter(getActivity(), gla, uid, FriendTypes.GUEST.getType(), COUNT_ROWS);
                setAdapter(feaGuests);
            } else {
                gla.updateItems(users);
            }
        } else {
            showEmpty(getString(R.string.friends_label_no_guests));
        }
    }
    @Override
    public void onRefreshStarted(View view) {
        // The request goes out before the base class handles the start of the refresh.
        loadData();
        super.onRefreshStarted(view);
    }

    public UserListener getListener() {
        return listener;
    }

    public void setListener(UserListener listener) {
        this.listener = listener;
    }

    /**
     * Chaining form of setListener; it must be called before the first data arrives, because the
     * listener is read only when the adapter is built.
     */
    public GuestsPagerFragment listener(UserListener listener) {
        this.listener = listener;
        return this;
    }

    public static class ARGS {
        public static final String UID = "uid";
    }
}
