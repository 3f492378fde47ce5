/*
 * Retrofit interface with one GET to /profile/disconnect that detaches the social network named by
 * site from the account identified by key, reporting the result as a SimpleResponse.
 */
package com.dalrovel.weline.net.services.profile;

import com.dalrovel.weline.net.model.SimpleResponse;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

/**
 * Disconnect Social Profile from User's Account
 */
public interface ProfileDisconnectService {
    String LANG = "ru";
    @GET("/profile/disconnect")
    public void disconnect(@Query("key") String key,
                           @Query("site") String site,
                           @Query("hash") String hash,
                           Callback<SimpleResponse> callback);
}
