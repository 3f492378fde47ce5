/*
 * Declares an asynchronous Retrofit GET to /map/cancel_checkin. It sends key, venue_id and hash in
 * the query string and hands the SimpleResponse or the error to the callback.
 */
package com.dalrovel.weline.net.services.map;

import com.dalrovel.weline.net.model.SimpleResponse;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

public interface MapCancelCheckinService {

    @GET("/map/cancel_checkin")
    void cancelCheckin(
            @Query("key") String key,
            @Query("venue_id") String venueId,
            @Query("hash") String hash,
            Callback<SimpleResponse> cb);
}
