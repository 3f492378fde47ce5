/*
 * Retrofit interface that lists purchases through GET /profile/get_purchases, filtered by an
 * integer type code that is always sent, with the PurchasesResponse passed to the callback.
 */
package com.dalrovel.weline.net.services.profile;

import com.dalrovel.weline.net.model.profile.PurchasesResponse;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

/**
 * Receive purchases of current User
 */
public interface ProfileGetPurchasesService {
    @GET("/profile/get_purchases")
    public void getPurchases(@Query("key") String key,
                             @Query("type") int type,
                             @Query("hash") String hash,
                             Callback<PurchasesResponse> callback);
}
