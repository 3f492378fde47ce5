/*
 * Retrofit GET binding that adds one audio by id, sending key and hash as query parameters and
 * reporting through a SimpleResponse callback.
 */
package com.dalrovel.weline.net.services.audio;

import com.dalrovel.weline.net.model.SimpleResponse;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

public interface AudioAddService {
  @GET("/audio/add")
  void add(@Query("key") String key, @Query("audio_id") int audio_id, @Query("hash") String hash,
      Callback<SimpleResponse> callback);
}
