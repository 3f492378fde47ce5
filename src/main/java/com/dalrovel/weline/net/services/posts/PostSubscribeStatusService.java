/*
 * Declares an asynchronous GET to /post/is_subscribe for post postId. It sends key and hash in the
 * query and delivers a PostSubscribeStatusResponse to the callback.
 */
package com.dalrovel.weline.net.services.posts;

import com.dalrovel.weline.net.model.posts.PostSubscribeStatusResponse;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

public interface PostSubscribeStatusService {

    @GET("/post/is_subscribe")
    void isSubscribe(@Query("key") String key,
                     @Query("post_id") int postId,
                     @Query("hash") String hash,
                     Callback<PostSubscribeStatusResponse> cb);

}
