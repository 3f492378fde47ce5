/*
 * Retrofit GET binding that removes the friend given by uid and reports the outcome through a
 * SimpleResponse callback.
 */
package com.dalrovel.weline.net.services.friends;

import com.dalrovel.weline.net.model.SimpleResponse;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

public interface FriendsRemoveService {
  @GET("/friends/remove")
  void remove(@Query("key") String key, @Query("uid") int uid, @Query("hash") String hash,
      Callback<SimpleResponse> cb);
}
