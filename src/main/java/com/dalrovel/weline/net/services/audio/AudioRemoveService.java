/*
 * Retrofit GET binding that removes one audio by id and reports the outcome through a
 * SimpleResponse callback.
 */
package com.dalrovel.weline.net.services.audio;

import com.dalrovel.weline.net.model.SimpleResponse;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

public interface AudioRemoveService {
  @GET("/audio/remove")
  void remove(@Query("key") String key, @Query("audio_id") int audio_id, @Query("hash") String hash,
      Callback<SimpleResponse> cb);
}
