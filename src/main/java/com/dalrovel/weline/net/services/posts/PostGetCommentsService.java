/*
 * Pages through the comments of post postId by offset and count. It comes as a blocking call that
 * returns the response and a callback call that delivers it.
 */
package com.dalrovel.weline.net.services.posts;

import com.dalrovel.weline.net.model.posts.PostGetCommentsResponse;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

public interface PostGetCommentsService {

    /**
     * Blocking form: it returns PostGetCommentsResponse and throws on failure. offset precedes
     * count here, the reverse of the dialogs and hashtags services.
     */
    @GET("/post/get_comments")
    PostGetCommentsResponse getComments(@Query("key") String key,
                                        @Query("post_id") int postId,
                                        @Query("offset") int offset,
                                        @Query("count") int count,
                                        @Query("hash") String hash);

    /**
     * Callback form with the same query values; it returns immediately and hands the result or the
     * error to the callback.
     */
    @GET("/post/get_comments")
    void getComments(@Query("key") String key,
                     @Query("post_id") int postId,
                     @Query("offset") int offset,
                     @Query("count") int count,
                     @Query("hash") String hash,
                     Callback<PostGetCommentsResponse> cb);

}
