/*
 * Retrofit interface that ends the session named by key with a GET to /profile/logout and reports
 * the outcome as a SimpleResponse.
 */
package com.dalrovel.weline.net.services.profile;

import com.dalrovel.weline.net.model.SimpleResponse;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

/**
 * Logout (close session)
 */
public interface ProfileLogoutService
{
    @GET("/profile/logout")
    public void logout(@Query("key") String key,
                             @Query("hash") String hash,
                             Callback<SimpleResponse> callback);
}
