/*
 * Declares a Retrofit endpoint that sends the account deletion request as an HTTP GET with key and
 * hash query parameters.
 */
package com.dalrovel.weline.net.services.profile;

import com.dalrovel.weline.net.model.SimpleResponse;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

/**
 * Delete current User's account
 */
public interface ProfileSuicideService {
    /**
     * Returning void with a trailing Callback makes Retrofit run this call asynchronously and
     * deliver the result to the callback.
     */
    @GET("/profile/suicide")
    public void suicide(@Query("key") String key,
                        @Query("hash") String hash,
                        Callback<SimpleResponse> callback);
}
