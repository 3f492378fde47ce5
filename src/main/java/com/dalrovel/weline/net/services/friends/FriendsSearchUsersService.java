/*
 * Searches users by a text query with count and offset paging, offered both as a callback call and
 * as a blocking call.
 */
package com.dalrovel.weline.net.services.friends;

import com.dalrovel.weline.net.model.friends.FriendsResponse;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

public interface FriendsSearchUsersService {
  /**
   * Takes query before count and offset, unlike the other paged services, so swapping arguments of
   * the same type would still compile.
   */
  @GET("/friends/search_users")
  void searchUsers(@Query("key") String key, @Query("query") String query, @Query("count") int count,
      @Query("offset") int offset, @Query("hash") String hash, Callback<FriendsResponse> cb);

  /**
   * Blocking twin of the call above; it must run off the main thread.
   */
  @GET("/friends/search_users")
  FriendsResponse searchUsers(@Query("key") String key, @Query("query") String query, @Query("count") int count,
      @Query("offset") int offset, @Query("hash") String hash);
}
