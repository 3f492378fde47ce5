/*
 * Declares two overloads of the /map/get_venues GET. One lists venues near a lat/lon pair; the
 * other sends a free-text search value. Both deliver a MapVenuesResponse through a callback.
 */
package com.dalrovel.weline.net.services.map;

import com.dalrovel.weline.net.model.map.MapVenuesResponse;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

/**
 * Java tells the two overloads apart by arity and type. Two doubles select the coordinate form,
 * and a single String selects the search form.
 */
public interface MapGetVenuesService {

    // venues
    @GET("/map/get_venues")
    void getVenues(
            @Query("key") String key,
            @Query("lat") double lat,
            @Query("lon") double lon,
            @Query("hash") String hash,
            Callback<MapVenuesResponse> cb);

    // search
    @GET("/map/get_venues")
    void getVenues(
            @Query("key") String key,
            @Query("search") String search,
            @Query("hash") String hash,
            Callback<MapVenuesResponse> cb);

}
