/*
 * Gson fills this reply from JSON, with the "response" object carrying the like, dislike and
 * comment counts of a post.
 */
package com.dalrovel.weline.net.model.posts;

import com.google.gson.annotations.SerializedName;
import com.dalrovel.weline.net.model.BaseResponse;

import java.io.Serializable;

public class PostLikeResponse extends BaseResponse {

    @SerializedName("response")
    public Data response;

    /**
     * Static, so it can be built without an enclosing response object; each count stays 0 when its
     * key is absent.
     */
    public static class Data implements Serializable {

        @SerializedName("likes_count")
        public int likes_count;

        @SerializedName("dislikes_count")
        public int dislikes_count;

        @SerializedName("comment_count")
        public int comment_count;

    }
}
