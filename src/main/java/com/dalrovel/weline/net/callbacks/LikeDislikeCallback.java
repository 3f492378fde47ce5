/*
 * Works like the comment version but for posts: after a successful like or dislike it sets both
 * counter views from the server's likes_count and dislikes_count, skipping null views or a missing
 * body. isLike picks the post-specific toast texts.
 */
package com.dalrovel.weline.net.callbacks;

import android.widget.TextView;

import com.dalrovel.weline.R;
import com.dalrovel.weline.net.model.posts.PostLikeResponse;
import com.dalrovel.weline.tools.Formatter;

import retrofit.client.Response;

public class LikeDislikeCallback extends RetrofitTextCallback<PostLikeResponse> {

    private boolean isLike;
    private TextView like, dislike;

    public LikeDislikeCallback(boolean isLike, TextView like, TextView dislike) {
        this.isLike = isLike;
        this.like = like;
        this.dislike = dislike;
    }

    @Override
    public void onSuccess(PostLikeResponse data, Response response) {
        super.onSuccess(data, response);
        if (data != null && data.response != null) {
            if (like != null) like.setText(Formatter.string(data.response.likes_count));
            if (dislike != null) dislike.setText(Formatter.string(data.response.dislikes_count));
        }
    }

    @Override
    public int getErrorMessage() {
        return isLike ? R.string.toast_post_like_err: R.string.toast_post_dislike_err;
    }

    @Override
    public int getSuccessMessage() {
        return isLike ? R.string.toast_post_like_ok: R.string.toast_post_dislike_ok;
    }
}
