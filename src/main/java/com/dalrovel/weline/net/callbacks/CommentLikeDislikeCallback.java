/*
 * Handles the result of liking or disliking a comment. Whichever action was sent, a successful
 * response rewrites both the like and the dislike counter from the server's counts; isLike only
 * selects which success or error toast text is used.
 */
package com.dalrovel.weline.net.callbacks;

import android.widget.TextView;

import com.dalrovel.weline.R;
import com.dalrovel.weline.net.model.posts.PostCommentLikeResponse;
import com.dalrovel.weline.tools.Formatter;

import retrofit.client.Response;

public class CommentLikeDislikeCallback extends RetrofitTextCallback<PostCommentLikeResponse> {

    private boolean isLike;
    private TextView like, dislike;

    public CommentLikeDislikeCallback(boolean isLike, TextView like, TextView dislike) {
        this.isLike = isLike;
        this.like = like;
        this.dislike = dislike;
    }

    @Override
    public void onSuccess(PostCommentLikeResponse data, Response response) {
        super.onSuccess(data, response);
        // A response without a body leaves both counters unchanged, and a null view is skipped.
        if (data != null && data.response != null) {
            if (like != null) like.setText(Formatter.string(data.response.likes_count));
            if (dislike != null) dislike.setText(Formatter.string(data.response.dislikes_count));
        }
    }

    @Override
    public int getErrorMessage() {
        return isLike ? R.string.toast_comment_like_err: R.string.toast_comment_dislike_err;
    }

    @Override
    public int getSuccessMessage() {
        return isLike ? R.string.toast_comment_like_ok: R.string.toast_comment_dislike_ok;
    }
}
