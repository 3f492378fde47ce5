/*
 * Declares an asynchronous GET of hashtags matching the hashtag value, paged by count then offset.
 * Both paging values are primitives and always sent, and the callback receives a
 * PostHashtagsResponse.
 */
package com.dalrovel.weline.net.services.posts;

import com.dalrovel.weline.net.model.posts.PostHashtagsResponse;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

public interface PostGetHashtagsService {

    @GET("/post/get_hashtags")
    void getHashtags(@Query("key") String key,
                     @Query("hashtag") String hashtag,
                     @Query("count") int count,
                     @Query("offset") int offset,
                     @Query("hash") String hash,
                     Callback<PostHashtagsResponse> cb);

}
