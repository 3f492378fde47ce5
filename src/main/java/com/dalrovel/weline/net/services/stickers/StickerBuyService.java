/*
 * Retrofit interface that buys one sticker, identified by an int id, with a GET to /sticker/buy,
 * passing the SimpleResponse result to the callback.
 */
package com.dalrovel.weline.net.services.stickers;

import com.dalrovel.weline.net.model.SimpleResponse;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

/**
 * Buy a sticker
 */
public interface StickerBuyService {
    @GET("/sticker/buy")
    public void buy(@Query("key") String key,
                             @Query("sticker_id") int stickerId,
                             @Query("hash") String hash,
                             Callback<SimpleResponse> callback);
}
