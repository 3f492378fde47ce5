package com.dalrovel.weline.fragments.posts;

import android.os.Bundle;

import com.dalrovel.weline.R;
import com.dalrovel.weline.adapters.posts.PostsEndlessAdapter;
import com.dalrovel.weline.adapters.posts.PostsListAdapter;
import com.dalrovel.weline.base.BaseListFragment;
import com.dalrovel.weline.logic.listeners.PostListener;
import com.dalrovel.weline.net.API;
import com.dalrovel.weline.net.callbacks.RetrofitTextCallback;
import com.dalrovel.weline.net.model.common.Post;
import com.dalrovel.weline.net.model.posts.PostGetAllResponse;

import java.util.List;

import retrofit.client.Response;

public class PostsByHashtagFragment extends BaseListFragment {
    private PostsEndlessAdapter adapter;
    private String hashtag;
    private PostListener listener;

    public static PostsByHashtagFragment newInstance(String tag) {
        Bundle args = new Bundle();
        args.putString(ARGS.HASHTAG, tag);
        PostsByHashtagFragment inst = new PostsByHashtagFragment();
        inst.setArguments(args);
        return inst;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            hashtag = args.getString(ARGS.HASHTAG);
        }
    }

    @Override
    protected String getNoItemsMessage() {
        return getString(R.string.posts_no_posts);
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(R.string.ab_title_posts);
        setPosts();
    }

    private void setPosts() {
        if (adapter == null) {
            setLoading(true);
            API.getInstance().posts().getAll(0L, 20, 0, hashtag, null, postsCallback);
        } else {
            setAdapter(adapter);
            restoreListState();
        }
    }

    private RetrofitTextCallback<PostGetAllResponse> postsCallback = new RetrofitTextCallback<PostGetAllResponse>() {
        @Override
        public void onSuccess(PostGetAllResponse data, Response response) {
            super.onSuccess(data, response);
            setPostsData(data.response);
        }

        @Override
        protected void onComplete(boolean success) {
            super.onComplete(success);
            setLoading(false);
        }
    };

    private void setPostsData(List<Post> posts) {
        PostsListAdapter pla = new PostsListAdapter(getActivity(), posts, listener);
        adapter = new PostsEndlessAdapter(getActivity(), pla, 0, null, hashtag);
        setAdapter(adapter);
    }

    public PostListener getListener() {
        return listener;
    }

    public void setListener(PostListener listener) {
        this.listener = listener;
    }

    public PostsByHashtagFragment listener(PostListener listener) {
        this.listener = listener;
        return this;
    }

    public static class ARGS {
        public static final String HASHTAG = "hashtag";
    }
}
