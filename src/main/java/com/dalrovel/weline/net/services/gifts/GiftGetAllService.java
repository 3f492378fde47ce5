/*
 * Retrofit GET binding that pages through the full gift list using count and offset, with results
 * arriving in a GiftsResponse callback.
 */
package com.dalrovel.weline.net.services.gifts;

import com.dalrovel.weline.net.model.gifts.GiftsResponse;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

public interface GiftGetAllService {
  @GET("/gift/get_all")
  void get(@Query("key") String key, @Query("count") int count, @Query("offset") int offset, @Query("hash") String hash,
      Callback<GiftsResponse> cb);
}
