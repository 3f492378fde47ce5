/*
 * Pages through the users of one venue by offset and count. The blocking form and the callback
 * form call the same endpoint with identical query values.
 */
package com.dalrovel.weline.net.services.map;

import com.dalrovel.weline.net.model.map.MapVenueUsersResponse;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

public interface MapGetVenueUsersService {

    /**
     * Blocks until the response arrives and returns the decoded page. Retrofit reports failures
     * here by throwing a RetrofitError, not through a callback.
     */
    @GET("/map/get_venue_users")
    MapVenueUsersResponse getVenueUsers(
            @Query("key") String key,
            @Query("venue_id") String venueId,
            @Query("offset") int offset,
            @Query("count") int count,
            @Query("hash") String hash
    );

    @GET("/map/get_venue_users")
    void getVenueUsers(
            @Query("key") String key,
            @Query("venue_id") String venueId,
            @Query("offset") int offset,
            @Query("count") int count,
            @Query("hash") String hash,
            Callback<MapVenueUsersResponse> cb);
}
