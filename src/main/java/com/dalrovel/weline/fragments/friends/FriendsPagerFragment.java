/*
 * Shows the friends of uid as a refreshable pager page, and adds a search box to the options menu
 * that replaces the list with user search results. fill chooses between loading the first page and
 * showing the cached friends adapter again. fill runs on resume and also when the search text
 * drops below three characters. Search results go into their own adapters while feaFriends is
 * kept, so clearing the query brings back the friend list without a new request. The friend
 * callback and the search callback both end by showing the list, whatever the outcome.
 */
package com.dalrovel.weline.fragments.friends;

import android.app.SearchManager;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.dalrovel.weline.R;
import com.dalrovel.weline.adapters.friends.FriendsEndlessAdapter;
import com.dalrovel.weline.adapters.friends.FriendsListAdapter;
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

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

@SuppressWarnings("FieldCanBeLocal")
public class FriendsPagerFragment extends BaseListRefreshableFragment implements SearchView.OnQueryTextListener, OnRefreshListener {

    /**
     * Page size for both the friend list and search: the first request covers rows 0 to 19, and
     * the endless adapters load further pages of the same size.
     */
    private final int COUNT_ROWS = 20;

    private int uid;
    /**
     * True while the query text has at least three characters.
     */
    private boolean isSearch = false;

    private FriendsEndlessAdapter feaFriends;
    private FriendsListAdapter flaFriends;
    private UserListener listener;

    public static FriendsPagerFragment newInstance(int uid) {
        Bundle args = new Bundle();
        args.putInt(FriendsPagerFragment.ARGS.UID, uid);
        FriendsPagerFragment inst = new FriendsPagerFragment();
        inst.setArguments(args);
        return inst;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            this.uid = args.getInt(FriendsPagerFragment.ARGS.UID);
        }
    }

    @Override
    protected String getNoItemsMessage() {
        return getString(R.string.friends_label_no_friends);
    }

    @Override
    public void onResume() {
        super.onResume();
        setDivider();
        // Unlike the followers and guests pages, this page starts its own first load when it has
        // no adapter yet.
        fill();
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

    private RetrofitTextCallback<FriendsResponse> dataCallback = new RetrofitTextCallback<FriendsResponse>() {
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

    private void fill() {
        // feaFriends doubles as the loaded flag: when it is null the loading view appears and the
        // request goes out; otherwise the cached adapter is shown again with no request.
        if (feaFriends == null) {
            showLoading();
            loadData();
        } else {
            showList(feaFriends);
        }
    }

    @Override
    public void loadData() {
        super.loadData();
        // The offset is always 0, so a refresh fetches the first page again instead of extending
        // the list.
        API.getInstance().friends().get(COUNT_ROWS, 0, FriendTypes.FRIEND.getType(), uid, dataCallback);
    }

    private void setData(List<User> users) {
        showList();
        // Every non-empty response replaces both adapters with new ones built from that first
        // page, instead of updating the rows of the old ones.
        if (users != null && users.size() > 0) {
            flaFriends = new FriendsListAdapter(getActivity(), users, listener, true);
            feaFriends = new FriendsEndlessAdapter(getActivity(), flaFriends, uid, FriendTypes.FRIEND.getType(), COUNT_ROWS);
            setAdapter(feaFriends);
        } else {
            // An empty or null list leaves feaFriends unchanged, so after an empty first load it
            // stays null and the next fill requests again.
            showEmpty(getString(R.string.friends_label_no_friends));
        }
    }

    private void searchUsers(final String query) {
        // The results go into local adapters that only the list holds. The endless adapter gets
        // the query instead of a relation type, so later pages continue the same search.
        API.getInstance().friends().searchUsers(query, COUNT_ROWS, 0, new RetrofitTextCallback<FriendsResponse>(true) {
            @Override
            public void onSuccess(FriendsResponse data, Response response) {
                super.onSuccess(data, response);
                FriendsListAdapter flaSearch = new FriendsListAdapter(getActivity(), data.response, listener);
                FriendsEndlessAdapter feaSearch = new FriendsEndlessAdapter(getActivity(), flaSearch, uid, query, COUNT_ROWS);
                setAdapter(feaSearch);
            }

            @Override
            protected void onComplete(boolean success) {
                super.onComplete(success);
                // Runs after success or failure, so the loading view does not stay up when the
                // search fails.
                showList();
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.friends, menu);

        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        // The search view comes from the menu item with id map_search in R.menu.friends.
        MenuItem searchItem = menu.findItem(R.id.map_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        // Ties the view to the searchable configuration of the activity, which handles a submitted
        // query because onQueryTextSubmit returns false.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setQueryHint(getString(R.string.friends_hint_search));
        searchView.setOnQueryTextListener(this);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false lets SearchView run its default submit action instead of this fragment
        // handling it.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Search starts at three characters: typing "ann" sends a search request, while deleting
        // back to "an" cancels the query request and shows the friend list again through fill.
        if(newText.length() >= 3) {
            isSearch = true;
            searchUsers(newText);
        } else {
            // The pending search request is cancelled before falling back, so its result does not
            // arrive after the friend list is restored.
            API.getInstance().friends().cancelQueryRequest();
            isSearch = false;
            fill();
        }
        // Returning false leaves the showing of suggestions to SearchView.
        return false;
    }

    public UserListener getListener() {
        return listener;
    }

    public void setListener(UserListener listener) {
        this.listener = listener;
    }

    /**
     * The listener is passed into each adapter when it is built, so it must be set before friend
     * data or search results arrive.
     */
    public FriendsPagerFragment listener(UserListener listener) {
        this.listener = listener;
        return this;
    }

    public static class ARGS {
        public static final String UID = "uid";
    }
}
