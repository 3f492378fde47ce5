/*
 * Declares an asynchronous Retrofit GET that fetches one venue by venue_id. It sends key and hash
 * alongside in the query and delivers a MapVenueResponse to the callback.
 */
package com.dalrovel.weline.net.services.map;

import com.dalrovel.weline.net.model.map.MapVenueResponse;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

public interface MapGetVenueService {

    @GET("/map/get_venue")
    void getVenue(
            @Query("key") String key,
            @Query("venue_id") String venueId,
            @Query("hash") String hash,
            Callback<MapVenueResponse> cb);
}
