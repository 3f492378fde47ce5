/*
 * Declares an asynchronous Retrofit GET that reports the device position with speed and location
 * frequency. The callback receives a SimpleResponse.
 */
package com.dalrovel.weline.net.services.map;

import com.dalrovel.weline.net.model.SimpleResponse;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

public interface MapSetPositionService {

    /**
     * The lng argument is sent under the query name lon. speed and locFrequency are primitives, so
     * a value is always sent.
     */
    @GET("/map/set_position")
    void setPosition(@Query("key") String key,
                     @Query("lat") double lat,
                     @Query("lon") double lng,
                     @Query("speed") double speed,
                     @Query("loc_frequency") int locFrequency,
                     @Query("hash") String hash,
                     Callback<SimpleResponse> cb);
}
