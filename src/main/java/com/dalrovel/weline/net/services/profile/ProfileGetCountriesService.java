/*
 * Retrofit interface for a paged country search by text query through GET /profile/get_countries,
 * with the result delivered to the callback as a CountriesResponse.
 */
package com.dalrovel.weline.net.services.profile;

import com.dalrovel.weline.net.model.profile.CountriesResponse;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

/**
 * Get list of countries
 */
public interface ProfileGetCountriesService
{
    /**
     * offset and count are ints and so always appear in the URL, while a null query string is left
     * out.
     */
    @GET("/profile/get_countries")
    public void getCountries(@Query("key") String key,
                             @Query("query") String query,
                             @Query("offset") int offset,
                             @Query("count") int count,
                             @Query("hash") String hash,
                             Callback<CountriesResponse> callback);
}
