/*
 * Retrofit GET binding that adds a user as a friend by uid, with the result arriving through a
 * SimpleResponse callback.
 */
package com.dalrovel.weline.net.services.friends;

import com.dalrovel.weline.net.model.SimpleResponse;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

public interface FriendsAddService {
  @GET("/friends/add")
  void add(@Query("key") String key, @Query("uid") int uid, @Query("hash") String hash, Callback<SimpleResponse> cb);
}
