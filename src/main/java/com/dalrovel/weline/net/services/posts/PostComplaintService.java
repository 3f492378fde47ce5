/*
 * Declares an asynchronous GET to /post/complaint for one post. It sends key, post_id and hash as
 * query values and reports a SimpleResponse to the callback.
 */
package com.dalrovel.weline.net.services.posts;

import com.dalrovel.weline.net.model.SimpleResponse;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

public interface PostComplaintService {

    @GET("/post/complaint")
    void complaint(@Query("key") String key,
            @Query("post_id") int postId,
            @Query("hash") String hash,
            Callback<SimpleResponse> cb);

}
