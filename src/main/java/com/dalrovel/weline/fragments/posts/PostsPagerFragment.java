package com.dalrovel.weline.fragments.posts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.manuelpeinado.quickreturnheader.QuickReturnHeaderHelper;
import com.dalrovel.weline.FilterActivity;
import com.dalrovel.weline.R;
import com.dalrovel.weline.adapters.posts.PostsEndlessAdapter;
import com.dalrovel.weline.adapters.posts.PostsListAdapter;
import com.dalrovel.weline.net.API;
import com.dalrovel.weline.net.callbacks.RetrofitTextCallback;
import com.dalrovel.weline.net.model.common.Filter;
import com.dalrovel.weline.net.model.common.Post;
import com.dalrovel.weline.net.model.posts.PostGetAllResponse;
import com.dalrovel.weline.net.model.posts.PostHashtagsResponse;
import com.dalrovel.weline.tools.Notifier;
import com.dalrovel.weline.tools.PrefStorage;
import com.dalrovel.weline.tools.Utils;
import com.dalrovel.weline.widgets.NewsTypeSwitcher;
import com.dalrovel.weline.widgets.SearchWidget;

import java.util.List;

import retrofit.client.Response;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class PostsPagerFragment extends BasePostsPagerFragment implements OnRefreshListener {
    private String currentHashtag = null;
    private Filter filter;
    private boolean isSearch = false;
    private MenuItem menuSearch;
    private PostsEndlessAdapter peaPosts;
    private PostsListAdapter pla;
    private SearchView searchView;
    private IntentFilter updaterFilter;
    private static final int FILTER_CODE = 234;

    private BroadcastReceiver updater = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            peaPosts = null;
            setPosts();
        }
    };

    private RetrofitTextCallback<PostGetAllResponse> postsCallback = new RetrofitTextCallback<PostGetAllResponse>() {
        @Override
        public void onSuccess(PostGetAllResponse data, Response response) {
            super.onSuccess(data, response);
            setPostsData(data.response);
        }

        @Override
        protected void onComplete(boolean success) {
            super.onComplete(success);
            stopLoading();
        }
    };

    public static PostsPagerFragment newInstance(String tag) {
        Bundle args = new Bundle();
        args.putString(ARGS.HASHTAG, tag);
        PostsPagerFragment inst = new PostsPagerFragment();
        inst.setArguments(args);
        return inst;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentType = NewsTypeSwitcher.ALL_NEWS;
        Bundle args = getArguments();
        if (args != null) currentHashtag = args.getString(ARGS.HASHTAG);
        updaterFilter = new IntentFilter();
        updaterFilter.addAction(Notifier.EVENT_POST_CREATED);
        updaterFilter.addAction(Notifier.EVENT_POST_DELETED);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updater, updaterFilter);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        new QuickReturnHeaderHelper(getActivity(), list, rootView.findViewById(R.id.header)).createView(Utils.dpToPx(75));
    }

    @Override
    public void onResume() {
        super.onResume();
        list.setHeaderDividersEnabled(false);
        swSearch.setSearchListener(searchListener);
        filter = PrefStorage.getInstance(getActivity()).getFilter();
        fill();
    }

    @Override
    protected void update() {
        if (TextUtils.isEmpty(currentHashtag)) {
            loadPosts();
        }
    }

    private void fill() {
        if (!TextUtils.isEmpty(currentHashtag)) {
            swSearch.setQuery(currentHashtag);
            search();
        } else {
            setPosts();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updater);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            switch (requestCode) {
                case FILTER_CODE:
                    filter = (Filter) data.getSerializableExtra(FilterActivity.PARAM_FILTER);
                    PrefStorage.getInstance(getActivity()).setFilter(filter);
                    refresh();
                    break;
            }
        }
    }

    @Override
    protected void setSort() {
        peaPosts = null;
        setPosts();
    }

    @Override
    protected void onUpdateStatePlayer(boolean isPlaying, int trackId) {
        if (peaPosts != null) {
            peaPosts.notifyDataSetChanged();
        }
    }

    private void setPosts() {
        setTabView();
        showSorter(true);
        showSearch(true);
        showDivider(false);
        if (peaPosts == null) {
            showLoading();
            loadPosts();
        } else {
            setAdapter(peaPosts);
            peaPosts.notifyDataSetChanged();
            restoreListState();
        }
    }

    private void loadPosts() {
        API.getInstance().posts().getAll(0L, 20, getSort(), currentHashtag, filter, postsCallback);
    }

    private void setPostsData(List<Post> posts) {
        if (peaPosts == null) {
            pla = new PostsListAdapter(getActivity(), posts, listener);
            peaPosts = new PostsEndlessAdapter(getActivity(), pla, getSort(), filter, currentHashtag);
            setAdapter(peaPosts);
        } else {
            if (!pla.updateItems(posts)) {
                list.setSelection(0);
            }
        }

    }

    private void search() {
        peaPosts = null;
        setPosts();
    }

    @Override
    public void onRefreshStarted(View view) {
        refresh();
    }

    public void refresh() {
        if (isSearch) {
            stopLoading();
        } else {
            peaPosts = null;
            setPosts();
        }
    }

    public void setHashtag(String searchHashtag) {
        Log.d("BaseFragment", "Reloading with new tag:" + searchHashtag);
        currentHashtag = searchHashtag;
        fill();
    }

    private SearchWidget.SearchListener searchListener = new SearchWidget.SearchListener() {
        @Override
        public void onSuggestionsRequest(String query) {
            isSearch = true;
            searchHashtags(query);
        }

        @Override
        public void onSearch(String query) {
            currentHashtag = query;
            isSearch = true;
            Utils.hideKeyboard(getActivity());
            search();
        }

        @Override
        public void onSearchCancel() {
            currentHashtag = null;
            API.getInstance().posts().cancelQueryRequest();
            isSearch = false;
            peaPosts = null;
            setPosts();
        }
    };

    private void showTags(List<String> tags) {
        if (swSearch != null) {
            swSearch.showSuggestions(tags);
        }
    }

    private void searchHashtags(String query) {
        API.getInstance().posts().getHashtags(query, 20, 0, new RetrofitTextCallback<PostHashtagsResponse>(true) {
            @Override
            public void onSuccess(PostHashtagsResponse data, Response response) {
                super.onSuccess(data, response);
                if (data.response != null && data.response.size() > 0) {
                    showTags(data.response);
                }
            }

            @Override
            protected void onComplete(boolean success) {
                super.onComplete(success);
                stopLoading();
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.posts_all, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_filter:
                Intent intent = new Intent(getActivity(), FilterActivity.class);
                intent.putExtra(FilterActivity.PARAM_FILTER, filter);
                getActivity().startActivityForResult(intent, FILTER_CODE);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class ARGS {
        public static final String HASHTAG = "hashtag";
    }
}
