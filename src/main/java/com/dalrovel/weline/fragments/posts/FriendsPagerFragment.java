package com.dalrovel.weline.fragments.posts;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import com.dalrovel.weline.adapters.posts.FriendfeedsEndlessAdapter;
import com.dalrovel.weline.adapters.posts.FriendfeedsListAdapter;
import com.dalrovel.weline.net.API;
import com.dalrovel.weline.net.callbacks.RetrofitTextCallback;
import com.dalrovel.weline.net.model.common.Friendfeed;
import com.dalrovel.weline.net.model.posts.PostGetFirendsfeedResponse;
import com.dalrovel.weline.net.model.posts.PostHashtagsResponse;
import com.dalrovel.weline.tools.Utils;

import java.util.List;

import retrofit.client.Response;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class FriendsPagerFragment extends BasePostsPagerFragment implements SearchView.OnQueryTextListener,
        OnRefreshListener {
    private MenuItem menuSearch;
    private SearchView searchView;
    private String currentHashtag;

    private FriendfeedsListAdapter pla;
    private FriendfeedsEndlessAdapter peaFriendsfeed;

    private boolean isSearch = false;

    public static FriendsPagerFragment newInstance() {
        return new FriendsPagerFragment();
    }

    public FriendsPagerFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentType = 1;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after super.onResume has stopped loading, so either a saved adapter is shown again
        // or the loading state starts over.
        setFriendsFeed();
    }

    @Override
    protected void setSort() {
        // Dropping the adapter sends setFriendsFeed down its loading branch.
        peaFriendsfeed = null;
        setFriendsFeed();
    }

    @Override
    protected void onUpdateStatePlayer(boolean play, int currentTrack) {
        if (peaFriendsfeed != null) {
            peaFriendsfeed.notifyDataSetChanged();
        }
    }

    private void setFriendsFeed() {
        setTabView();
        showSorter(false);
        showSearch(false);
        showDivider(true);

        // With no adapter only the loading state is shown; no request is sent from here.
        if (peaFriendsfeed == null) {
            showLoading();
        } else {
            setAdapter(peaFriendsfeed);
            peaFriendsfeed.notifyDataSetChanged();
            restoreListState();
        }
    }

    private void loadFriendsFeed() {
        // Always asks for the first page (offset 0, 20 items), filtered by currentHashtag when it
        // is set.
        API.getInstance().posts().getFriendsfeed(0L, 0, 20, currentHashtag, friendsfeedCallback);
    }

    private RetrofitTextCallback<PostGetFirendsfeedResponse> friendsfeedCallback = new RetrofitTextCallback<PostGetFirendsfeedResponse>() {
        @Override
        public void onSuccess(PostGetFirendsfeedResponse postGetFriendfeedResponse, Response res) {
            super.onSuccess(postGetFriendfeedResponse, res);
            // The adapters are built again whenever peaFriendsfeed was cleared (a refresh or a new
            // search); otherwise the items are updated in place.
            setFriendsFeedData(postGetFriendfeedResponse.response);
        }

        @Override
        protected void onComplete(boolean success) {
            super.onComplete(success);
            stopLoading();
        }
    };

    private void setFriendsFeedData(List<Friendfeed> friendfeeds) {
        if (peaFriendsfeed == null) {
            pla = new FriendfeedsListAdapter(getActivity(), friendfeeds, listener);
            peaFriendsfeed = new FriendfeedsEndlessAdapter(getActivity(), pla, currentHashtag);
            setAdapter(peaFriendsfeed);
        } else {
            // When updateItems returns false the list is scrolled to the top.
            if (!pla.updateItems(friendfeeds)) {
                list.setSelection(0);
            }
        }
    }

    private void search() {
        peaFriendsfeed = null;
        loadFriendsFeed();
    }

    private void searchHashtags(String hashtag) {
        // Cleared before the request so loads sent while suggestions are pending are not filtered
        // by the typed text.
        currentHashtag = null;
        // The true flag is passed to RetrofitTextCallback and changes its behaviour for this
        // request only.
        API.getInstance().posts().getHashtags(hashtag, 20, 0, new RetrofitTextCallback<PostHashtagsResponse>(true) {
            @Override
            public void onSuccess(PostHashtagsResponse hashtagsResponse, Response res) {
                super.onSuccess(hashtagsResponse, res);
                // No search view is set up for this page, so suggestions have nowhere to show.
                if (searchView == null) return;

                if (hashtagsResponse.response != null && hashtagsResponse.response.size() > 0) {
                    final SimpleCursorAdapter adapter = getSuggestions(hashtagsResponse.response);
                    searchView.setSuggestionsAdapter(adapter);
                    searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
                        @Override
                        public boolean onSuggestionSelect(int i) {
                            return false;
                        }

                        @Override
                        public boolean onSuggestionClick(int i) {
                            Utils.hideKeyboard(getActivity());
                            Cursor c = (Cursor) adapter.getItem(i);
                            // Column 1 is "text" in the cursor built by getSuggestions; column 0
                            // is the row id.
                            String hashtag = c.getString(1);

                            currentHashtag = hashtag;
                            search();

                            return true;
                        }
                    });
                    adapter.notifyDataSetChanged();
                } else {
                    // An empty or null result clears earlier suggestions so stale ones are not
                    // offered.
                    searchView.setSuggestionsAdapter(null);
                    searchView.invalidate();
                }
            }

            @Override
            protected void onComplete(boolean success) {
                super.onComplete(success);
                stopLoading();
            }
        });
    }

    private SimpleCursorAdapter getSuggestions(List<String> hashtags) {
        // SimpleCursorAdapter needs an "_id" column, so each row gets its position as an id.
        String[] columns = new String[]{"_id", "text"};
        MatrixCursor cursor = new MatrixCursor(columns);

        // One array is reused for every row; addRow copies its values, so overwriting it on the
        // next pass is allowed.
        String[] temp = new String[2];
        int id = 0;
        for (String item : hashtags) {

            temp[0] = Integer.toString(id++);
            temp[1] = item;
            cursor.addRow(temp);

        }

        String[] from = new String[]{"text"};
        int[] to = new int[]{android.R.id.text1};

        return new SimpleCursorAdapter(getActivity(), android.R.layout.simple_dropdown_item_1line, cursor, from, to);
    }

    @Override
    public void onRefreshStarted(View view) {
        refresh();
    }

    public void refresh() {
        // A pull to refresh while a search is active only ends the spinner and leaves the search
        // results alone.
        if (isSearch) {
            stopLoading();
        } else {
            peaFriendsfeed = null;
            loadFriendsFeed();
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        boolean result = false;
        // Queries shorter than 2 characters are not taken, and returning false lets SearchView
        // handle them itself.
        if (query.length() >= 2) {
            searchHashtags(query);
            result = true;
            if (searchView != null) {
                searchView.clearFocus();
            }
        }
        return result;
    }

    @Override
    public boolean onQueryTextChange(final String text) {
        // Every change is stored, including short text of 1 or 2 characters that starts no
        // request.
        currentHashtag = text;

        Log.d("BaseFragment", "currentHashtag=" + currentHashtag);

        // From 3 characters on, hashtag suggestions are fetched on each keystroke.
        if (currentHashtag.length() >= 3) {
            isSearch = true;
            searchHashtags(currentHashtag);
        } else if (currentHashtag.length() == 0) {
            // When the box is cleared, pending search requests are cancelled and the normal feed
            // comes back.
            API.getInstance().posts().cancelQueryRequest();
            isSearch = false;
            peaFriendsfeed = null;
            setFriendsFeed();
        }

        // Returning false lets SearchView keep its default handling, such as its suggestion list.
        return false;
    }

    @Override
    protected void update() {
        loadFriendsFeed();
    }
}
