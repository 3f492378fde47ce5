/*
 * Retrofit GET binding that pages through the images of the user given by uid and returns them as
 * an ImagesResponse.
 */
package com.dalrovel.weline.net.services.images;

import com.dalrovel.weline.net.model.images.ImagesResponse;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

public interface ImageGetService {
  @GET("/image/get")
  void get(@Query("key") String key, @Query("count") int count, @Query("offset") int offset, @Query("uid") int uid,
      @Query("hash") String hash, Callback<ImagesResponse> cb);
}
