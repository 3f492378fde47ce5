/*
 * Retrofit GET binding that fetches a page of guests, using count and offset, and returns them as
 * a FriendsResponse.
 */
package com.dalrovel.weline.net.services.friends;

import com.dalrovel.weline.net.model.friends.FriendsResponse;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

public interface FriendsGetGuestsService {
  @GET("/friends/get_guests")
  void getGuests(@Query("key") String key, @Query("count") int count, @Query("offset") int offset,
      @Query("hash") String hash, Callback<FriendsResponse> cb);
}
