/*
 * Retrofit interface for paging through stickers: GET /sticker/get_all with count and offset ints
 * that are always sent, answered with a StickersResponse.
 */
package com.dalrovel.weline.net.services.stickers;

import com.dalrovel.weline.net.model.stickers.StickersResponse;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

/**
 * Receive all stickers
 */
public interface StickerGetAllService {
    @GET("/sticker/get_all")
    public void get(@Query("key") String key,
                    @Query("count") int count,
                    @Query("offset") int offset,
                    @Query("hash") String hash,
                    Callback<StickersResponse> callback);
}
