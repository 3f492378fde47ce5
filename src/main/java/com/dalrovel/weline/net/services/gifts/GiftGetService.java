/*
 * Retrofit GET binding that pages through the gifts of the user given by uid and returns them as a
 * GiftsResponse.
 */
package com.dalrovel.weline.net.services.gifts;

import com.dalrovel.weline.net.model.gifts.GiftsResponse;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

public interface GiftGetService {
  @GET("/gift/get")
  void get(@Query("key") String key, @Query("count") int count, @Query("offset") int offset, @Query("uid") int uid,
      @Query("hash") String hash, Callback<GiftsResponse> cb);
}
