/*
 * Overloads of one friends endpoint that differ only in which filters they send: type, a search
 * string, or a phones list, each in blocking and callback forms. Java chooses the overload from
 * the arguments, so each combination maps to exactly one request shape. Every form returns a
 * FriendsResponse and pages with count and offset. Retrofit 1 leaves out query parameters whose
 * value is null, so passing a null search gives the same request as the form without search.
 */
package com.dalrovel.weline.net.services.friends;

import com.dalrovel.weline.net.model.friends.FriendsResponse;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;

public interface FriendsGetService {
  /**
   * Blocking form with only uid as a filter; run it off the main thread.
   */
  @GET("/friends/get") FriendsResponse get(
          @Query("key") String key,
          @Query("count") int count,
          @Query("offset") int offset,
          @Query("uid") int uid,
          @Query("hash") String hash);
  @FormUrlEncoded @POST("/friends/get") void get(
          @Query("key") String key,
          @Query("count") int count,
          @Query("offset") int offset,
          @Query("type") int type,
          @Query("uid") int uid,
          @Field("phones") String phones,
          @Query("search") String search,
          @Query("hash") String hash,
          Callback<FriendsResponse> cb);
  /**
   * Callback form with a search filter; a null search leaves the parameter out.
   */
  @GET("/friends/get") void get(@Query("key") String key, @Query("count") int count, @Query("offset") int offset,
      @Query("uid") int uid, @Query("search") String search, @Query("hash") String hash,
      Callback<FriendsResponse> cb);
  @GET("/friends/get") void get(@Query("key") String key, @Query("count") int count, @Query("offset") int offset,
      @Query("uid") int uid, @Query("hash") String hash,
      Callback<FriendsResponse> cb);
  /**
   * Blocking twin of the search form above.
   */
  @GET("/friends/get") FriendsResponse get(@Query("key") String key, @Query("count") int count,
      @Query("offset") int offset, @Query("uid") int uid,
      @Query("search") String search,
      @Query("hash") String hash);
  /**
   * Blocking form that filters by type as well as uid.
   */
  @GET("/friends/get") FriendsResponse get(
          @Query("key") String key,
          @Query("count") int count,
          @Query("offset") int offset,
          @Query("type") int type,
          @Query("uid") int uid,
          @Query("hash") String hash);
  /**
   * Callback twin of the type-filtered form above.
   */
  @GET("/friends/get") void get(@Query("key") String key,
                                @Query("count") int count,
                                @Query("offset") int offset,
                                @Query("type") int type,
                                @Query("uid") int uid,
                                @Query("hash") String hash,
                                Callback<FriendsResponse> cb);
}
