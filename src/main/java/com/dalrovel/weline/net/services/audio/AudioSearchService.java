/*
 * Searches audio by text query with count and offset paging, offered both as a callback call and
 * as a blocking call.
 */
package com.dalrovel.weline.net.services.audio;

import com.dalrovel.weline.net.model.audio.AudiosResponse;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

public interface AudioSearchService {
  @GET("/audio/search")
  void search(@Query("key") String key, @Query("count") int count, @Query("offset") int offset,
      @Query("query") String query, @Query("hash") String hash, Callback<AudiosResponse> cb);

  /**
   * Blocking twin of the search above, sending the same query parameters in the same order; call
   * it from a background thread.
   */
  @GET("/audio/search")
  AudiosResponse search(@Query("key") String key, @Query("count") int count, @Query("offset") int offset,
      @Query("query") String query, @Query("hash") String hash);
}
