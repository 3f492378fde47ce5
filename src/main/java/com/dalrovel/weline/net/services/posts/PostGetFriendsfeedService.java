/*
 * Fetches the friends feed from one GET endpoint in blocking and callback forms with identical
 * query values. fromDate and hashtag are reference types, so null drops either from the query.
 * offset and count are primitives and always sent, which means a caller cannot omit them and may
 * combine a date cursor with an offset.
 */
package com.dalrovel.weline.net.services.posts;

import com.dalrovel.weline.net.model.posts.PostGetFirendsfeedResponse;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

public interface PostGetFriendsfeedService {

    /**
     * The blocking form returns the response itself, a
     * PostGetFirendsfeedResponse, instead of passing it to a callback.
     */
    @GET("/post/get_friendsfeed")
    PostGetFirendsfeedResponse getFriendsfeed(@Query("key") String key,
                                      @Query("from_date") Long fromDate,
                                      @Query("offset") int offset,
                                      @Query("count") int count,
                                      @Query("hashtag") String hashtag,
                                      @Query("hash") String hash);

    /**
     * Callback form: it returns at once and later passes the decoded PostGetFirendsfeedResponse or
     * the error to the callback.
     */
    @GET("/post/get_friendsfeed")
    void getFriendsfeed(@Query("key") String key,
                     @Query("from_date") Long fromDate,
                     @Query("offset") int offset,
                     @Query("count") int count,
                     @Query("hashtag") String hashtag,
                     @Query("hash") String hash,
                     Callback<PostGetFirendsfeedResponse> cb);

}
