/*
 * Reads notifications starting from an id, paged by offset and count, in blocking and callback
 * forms. All paging values are primitive ints, so each request always carries from_id, offset and
 * count.
 */
package com.dalrovel.weline.net.services.posts;

import com.dalrovel.weline.net.model.posts.PostGetNotificationsResponse;
import com.dalrovel.weline.net.model.profile.NotificationsResponse;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

public interface PostGetNotificationsService {

    /**
     * The blocking form decodes into NotificationsResponse from the profile model package. The
     * callback form below delivers PostGetNotificationsResponse, so code moving between the two
     * forms must handle a different result type.
     */
    @GET("/post/get_notifications")
    NotificationsResponse getNotifications(@Query("key") String key,
                                     @Query("from_id") int fromId,
                                     @Query("offset") int offset,
                                     @Query("count") int count,
                                     @Query("hash") String hash);

    @GET("/post/get_notifications")
    void getNotifications(@Query("key") String key,
                          @Query("from_id") int fromId,
                          @Query("offset") int offset,
                          @Query("count") int count,
                          @Query("hash") String hash,
                          Callback<PostGetNotificationsResponse> cb);

}
