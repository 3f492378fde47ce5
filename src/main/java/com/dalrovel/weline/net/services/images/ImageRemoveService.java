/*
 * Retrofit GET binding that removes one image by image_id and reports the result through a
 * SimpleResponse callback.
 */
package com.dalrovel.weline.net.services.images;

import com.dalrovel.weline.net.model.SimpleResponse;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

public interface ImageRemoveService {
  @GET("/image/remove")
  void remove(@Query("key") String key, @Query("image_id") int image_id, @Query("hash") String hash,
      Callback<SimpleResponse> cb);
}
