/*
 * Gson fills this reply from JSON, with the "response" object carrying the like, dislike and
 * comment counts after a vote on a comment.
 */
package com.dalrovel.weline.net.model.posts;

import com.google.gson.annotations.SerializedName;
import com.dalrovel.weline.net.model.BaseResponse;

import java.io.Serializable;

public class PostCommentLikeResponse extends BaseResponse{

    @SerializedName("response")
    public Data response;

    /**
     * A non-static inner class with the same three counters as the nested class in
     * PostLikeResponse.
     */
    public class Data implements Serializable {

        @SerializedName("likes_count")
        public int likes_count;

        @SerializedName("dislikes_count")
        public int dislikes_count;

        @SerializedName("comment_count")
        public int comment_count;

    }

}
