/*
 * Declares one Retrofit GET call to /profile/block that sends the session key, the target user id
 * and a hash as query parameters, then hands back a SimpleResponse to the callback without
 * blocking.
 */
package com.dalrovel.weline.net.services.profile;

import com.dalrovel.weline.net.model.SimpleResponse;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

/**
 * Block user
 */
public interface ProfileBlockService {
    @GET("/profile/block")
    public void block(@Query("key") String key,
                         @Query("uid") int userId,
                         @Query("hash") String hash,
                         Callback<SimpleResponse> callback);
}
