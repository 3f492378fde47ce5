/*
 * Retrofit bindings that page through audio records by count and offset, in blocking and callback
 * forms, plus a lookup of one record by id.
 */
package com.dalrovel.weline.net.services.audio;

import com.dalrovel.weline.net.model.audio.AudioResponse;
import com.dalrovel.weline.net.model.audio.AudiosResponse;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

public interface AudioGetService {
  /**
   * Blocking form, so it must run off the main thread; in Retrofit 1 a network or parsing failure
   * surfaces as a thrown RetrofitError.
   */
  @GET("/audio/get")
  AudiosResponse get(@Query("key") String key, @Query("count") int count, @Query("offset") int offset,
      @Query("hash") String hash);

  @GET("/audio/get")
  void get(@Query("key") String key, @Query("count") int count, @Query("offset") int offset, @Query("hash") String hash,
      Callback<AudiosResponse> cb);

  /**
   * Uses a separate endpoint that yields a single AudioResponse rather than the paged
   * AudiosResponse.
   */
  @GET("/audio/get_by_id")
  void getById(@Query("key") String key, @Query("audio_id") int audio_id, @Query("hash") String hash,
      Callback<AudioResponse> cb);
}
