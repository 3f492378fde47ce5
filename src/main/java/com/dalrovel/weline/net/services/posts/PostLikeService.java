/*
 * Declares an asynchronous GET to /post/like_post for post post_id. The like and like_from ints
 * are passed through unchanged, and a PostLikeResponse comes back through the callback.
 */
package com.dalrovel.weline.net.services.posts;

import com.dalrovel.weline.net.model.posts.PostLikeResponse;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

public interface PostLikeService {

    @GET("/post/like_post")
    void like(@Query("key") String key,
              @Query("post_id") int post_id,
              @Query("like") int like,
              @Query("like_from") int like_from,
              @Query("hash") String hash,
              Callback<PostLikeResponse> cb);

}
