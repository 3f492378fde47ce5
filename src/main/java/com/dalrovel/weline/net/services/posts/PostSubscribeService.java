/*
 * Declares an asynchronous GET to /post/subscribe for post postId. The subscribe int is sent
 * exactly as given, and the outcome arrives as a SimpleResponse.
 */
package com.dalrovel.weline.net.services.posts;

import com.dalrovel.weline.net.model.SimpleResponse;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

public interface PostSubscribeService {

    @GET("/post/subscribe")
    void subscribe(@Query("key") String key,
                   @Query("post_id") int postId,
                   @Query("subscribe") int subscribe,
                   @Query("hash") String hash,
                   Callback<SimpleResponse> cb);

}
