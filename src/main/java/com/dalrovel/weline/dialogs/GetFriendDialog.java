/*
 * Friend picker built on BasePickupDialog. Each resume reads the current user's uid from
 * PrefStorage and loads the first 20 friends; non-empty text in the search field sends a user
 * search instead. Both requests share makeDataCallback, which clears isLoading and then shows the
 * results through GetFriendAdapter inside GetFriendEndlessAdapter, or an empty or error message.
 * The search field holds the last text sent. Together with isLoading, it blocks a new search while
 * a request is running, or when the text differs only in letter case.
 */
package com.dalrovel.weline.dialogs;

import android.text.TextUtils;

import com.dalrovel.weline.R;
import com.dalrovel.weline.adapters.base.SimpleFilterableListAdapter;
import com.dalrovel.weline.adapters.dialogs.GetFriendAdapter;
import com.dalrovel.weline.adapters.dialogs.GetFriendEndlessAdapter;
import com.dalrovel.weline.net.API;
import com.dalrovel.weline.net.model.common.User;
import com.dalrovel.weline.net.model.friends.FriendsResponse;
import com.dalrovel.weline.tools.PrefStorage;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class GetFriendDialog extends BasePickupDialog<User> {

    public static final String TAG = "GetFriendDialog";

    /**
     * Set in onResume before load, so the friend request uses the stored uid.
     */
    private int uid;
    /**
     * Null when no search is active; load passes it to the callback, so a plain load publishes
     * with a null query.
     */
    private String search = null;
    /**
     * True from the start of a request until the shared callback runs, on success or failure.
     */
    private boolean isLoading = false;

    public static GetFriendDialog newInstance() {
        return new GetFriendDialog();
    }

    @Override
    public void onResume() {
        super.onResume();
        uid = PrefStorage.getInstance(getActivity()).getUserUid();
        load();
    }

    @Override
    protected String getTitle() {
        return getString(R.string.dialog_friends_title);
    }

    @Override
    protected String getNoDataMessage() {
        return getString(R.string.dialog_friends_no_data);
    }

    @Override
    protected String getErrorMessage() {
        return getString(R.string.dialog_friends_error);
    }

    @Override
    protected String getNoSearchMessage() {
        return getString(R.string.dialog_friends_no_search);
    }

    @Override
    protected void load() {
        showLoading();
        isLoading = true;
        API.getInstance().friends().getFriends(20, 0, uid, makeDataCallback(search));
    }

    private void publish(List<User> data, String query) {
        // Skips publishing if the fragment has no activity when the response arrives, since the
        // adapters need it.
        if (getActivity() != null && data != null) {
            GetFriendAdapter adapter = new GetFriendAdapter(getActivity(), data);
            adapter.setPickupListener(picker);
            showList(new GetFriendEndlessAdapter(getActivity(), adapter, query));
        }
    }

    private SimpleFilterableListAdapter.OnPickupListener<User> picker = new SimpleFilterableListAdapter.OnPickupListener<User>() {
        @Override
        public void onItemPicked(User item) {
            if (listener != null) {
                listener.onItemPicked(item);
            }
            dismiss();
        }
    };

    /**
     * Captures query so results are published with the text that produced them, not whatever
     * search holds later.
     */
    private Callback<FriendsResponse> makeDataCallback(final String query) {
        return new Callback<FriendsResponse>() {
            @Override
            public void success(FriendsResponse friendsResponse, Response response) {
                isLoading = false;
                // A dialog dismissed meanwhile has no activity left for its texts.
                if (!isAdded()) return;
                if (friendsResponse.isOK()) {
                    if (friendsResponse.response != null && friendsResponse.response.size() > 0) {
                        publish(friendsResponse.response, query);
                    } else {
                        // The no-search text is used for any empty result, whether it comes from a
                        // search or from the plain friend list.
                        showEmpty(getNoSearchMessage());
                    }
                } else {
                    showEmpty(getErrorMessage());
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                isLoading = false;
                if (isAdded()) showEmpty(getErrorMessage());
                retrofitError.printStackTrace();
            }
        };
    }

    @Override
    protected void search(String query) {
        // Null or empty text resets the search and reloads the friend list, whatever isLoading is.
        if (TextUtils.isEmpty(query)) {
            API.getInstance().friends().cancelQueryRequest();
            search = null;
            load();
        } else if (!query.equalsIgnoreCase(search) && !isLoading) {
            search = query;
            showLoading();
            isLoading = true;
            API.getInstance().friends().searchUsers(search, 20, 0, makeDataCallback(search));
        }
    }
}
