/*
 * Retrofit interface that submits purchase data and its signature to /profile/purchase as GET
 * query parameters. Retrofit URL-encodes both strings, and the result comes back as a
 * SimpleResponse.
 */
package com.dalrovel.weline.net.services.profile;

import com.dalrovel.weline.net.model.SimpleResponse;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

/**
 * Verify purchased product
 */
public interface ProfilePurchaseService {
    @GET("/profile/purchase")
    public void purchase(@Query("key") String key,
                         @Query("data") String data,
                         @Query("signature") String signature,
                         @Query("hash") String hash,
                         Callback<SimpleResponse> callback);
}
