/*
 * Binds an image registration call in callback and blocking forms, sending image, img_server and
 * aspect as query parameters.
 */
package com.dalrovel.weline.net.services.images;

import com.dalrovel.weline.net.model.images.ImageAddResponse;

import retrofit.Callback;
import retrofit.http.POST;
import retrofit.http.Query;

public interface ImageAddService {
  /**
   * aspect is a float turned into text for the query string, so a value such as 1.5 goes out as
   * "1.5".
   */
  @POST("/image/add")
  void add(@Query("key") String key, @Query("image") String image, @Query("img_server") String img_server,
      @Query("aspect") float aspect, @Query("hash") String hash, Callback<ImageAddResponse> cb);

  /**
   * Blocking twin of the call above; a failure is thrown rather than passed to a callback.
   */
  @POST("/image/add")
  ImageAddResponse add(@Query("key") String key, @Query("image") String image, @Query("img_server") String img_server,
      @Query("aspect") float aspect, @Query("hash") String hash);
}
