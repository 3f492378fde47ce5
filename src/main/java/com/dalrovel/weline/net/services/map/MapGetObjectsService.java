/*
 * Declares one asynchronous Retrofit GET that asks /map/get_objects for objects around a
 * coordinate. The request carries a set of optional filters, and the callback receives a
 * MapObjectsResponse.
 */
package com.dalrovel.weline.net.services.map;

import com.dalrovel.weline.net.model.map.MapObjectsResponse;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

public interface MapGetObjectsService {

    /**
     * lat, lon, vision_range, only_friends and count are primitives, so they are always sent.
     * time_range, city_id, sex, age_from and age_to are boxed; a null there is dropped from the
     * query by Retrofit.
     */
    @GET("/map/get_objects")
    void getObjects(
            @Query("key") String key,
            @Query("lat") double lat,
            @Query("lon") double lon,
            @Query("vision_range") double vision_range,
            @Query("time_range") Integer time_range,
            @Query("city_id") Integer city_id,
            @Query("sex") Byte sex,
            @Query("age_from") Integer age_from,
            @Query("age_to") Integer age_to,
            @Query("only_friends") int only_friends,
            @Query("count") int count,
            @Query("hash") String hash,
            Callback<MapObjectsResponse> cb);
}
