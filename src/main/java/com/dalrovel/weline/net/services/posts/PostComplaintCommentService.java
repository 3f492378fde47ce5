/*
 * Declares an asynchronous GET to /post/complaint_comment for one comment. It sends key,
 * comment_id and hash in the query and returns a SimpleResponse through the callback.
 */
package com.dalrovel.weline.net.services.posts;

import com.dalrovel.weline.net.model.SimpleResponse;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

public interface PostComplaintCommentService {

    @GET("/post/complaint_comment")
    void complaintComment(@Query("key") String key,
                 @Query("comment_id") int commentId,
                 @Query("hash") String hash,
                 Callback<SimpleResponse> cb);

}
