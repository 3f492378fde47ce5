/*
 * Declares an asynchronous GET to /post/remove_comment for one comment_id. It sends key and hash
 * alongside and reports a SimpleResponse to the callback.
 */
package com.dalrovel.weline.net.services.posts;

import com.dalrovel.weline.net.model.SimpleResponse;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

public interface PostRemoveCommentService {

    @GET("/post/remove_comment")
    void remove(@Query("key") String key,
                @Query("comment_id") int comment_id,
                @Query("hash") String hash,
                Callback<SimpleResponse> cb);

}
