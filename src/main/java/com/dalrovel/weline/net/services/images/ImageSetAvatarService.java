/*
 * Marks one image as the avatar; the method is named setAvatar, but the endpoint path is
 * setAsAvatar.
 */
package com.dalrovel.weline.net.services.images;

import com.dalrovel.weline.net.model.SimpleResponse;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

public interface ImageSetAvatarService {
  @GET("/image/setAsAvatar")
  void setAvatar(@Query("key") String key, @Query("image_id") int image_id, @Query("hash") String hash,
      Callback<SimpleResponse> cb);
}
