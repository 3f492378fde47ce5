/*
 * Declares an asynchronous Retrofit GET to /map/checkin. It sends key, venue_id and hash as query
 * values and reports a SimpleResponse through the callback.
 */
package com.dalrovel.weline.net.services.map;

import com.dalrovel.weline.net.model.SimpleResponse;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

public interface MapCheckinService {

    @GET("/map/checkin")
    void checkin(
            @Query("key") String key,
            @Query("venue_id") String venueId,
            @Query("hash") String hash,
            Callback<SimpleResponse> cb);
}
