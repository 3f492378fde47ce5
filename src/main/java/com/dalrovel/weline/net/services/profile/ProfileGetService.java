/*
 * Retrofit interface with two profile lookups that take the same key, user id and hash and both
 * yield a FullUserDataResponse. They differ only in the endpoint path.
 */
package com.dalrovel.weline.net.services.profile;

import com.dalrovel.weline.net.model.profile.FullUserDataResponse;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

/**
 * Get profile of the user.
 */
public interface ProfileGetService {
    /**
     * userId is a boxed Integer, so passing null omits uid from the request entirely. The same
     * holds for getShortUserInfo below.
     */
    @GET("/profile/get")
    public void get(@Query("key") String key,
                    @Query("uid") Integer userId,
                    @Query("hash") String hash,
                    Callback<FullUserDataResponse> callback);
    @GET("/profile/get_short_user_info")
    public void getShortUserInfo(@Query("key") String key,
                    @Query("uid") Integer userId,
                    @Query("hash") String hash,
                    Callback<FullUserDataResponse> callback);
}
