/*
 * Retrofit interface for a paged city search: a GET to /profile/get_cities filtered by a text
 * query and a country id, returning a CitiesResponse to the callback.
 */
package com.dalrovel.weline.net.services.profile;

import com.dalrovel.weline.net.model.profile.CitiesResponse;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

/**
 * Get list of Cities
 */
public interface ProfileGetCitiesService
{
    /**
     * countryId, offset and count are primitive ints, so they are always sent. Only the String
     * query can be dropped, by passing null.
     */
    @GET("/profile/get_cities")
    public void getCities(@Query("key") String key,
                          @Query("query") String query,
                          @Query("country_id") int countryId,
                          @Query("offset") int offset,
                          @Query("count") int count,
                          @Query("hash") String hash,
                          Callback<CitiesResponse> callback);
}
