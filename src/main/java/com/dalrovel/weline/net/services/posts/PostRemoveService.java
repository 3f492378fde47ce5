/*
 * Declares an asynchronous GET to /post/remove for one post_id. It uses the same key and hash
 * query values and returns a SimpleResponse through the callback.
 */
package com.dalrovel.weline.net.services.posts;

import com.dalrovel.weline.net.model.SimpleResponse;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

public interface PostRemoveService {

    @GET("/post/remove")
    void remove(@Query("key") String key,
                @Query("post_id") int post_id,
                @Query("hash") String hash,
                Callback<SimpleResponse> cb);


}
