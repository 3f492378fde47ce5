/*
 * Declares an asynchronous GET to /post/like_comment for comment comment_id. It sends the like and
 * like_from ints exactly as given, and the callback receives a PostCommentLikeResponse.
 */
package com.dalrovel.weline.net.services.posts;

import com.dalrovel.weline.net.model.posts.PostCommentLikeResponse;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

public interface PostLikeCommentService {

    @GET("/post/like_comment")
    void likeComment(@Query("key") String key,
                     @Query("comment_id") int comment_id,
                     @Query("like") int like,
                     @Query("like_from") int like_from,
                     @Query("hash") String hash,
                     Callback<PostCommentLikeResponse> cb);

}
