/*
 * Retrofit interface for password recovery: a GET to /profile/restore keyed by a mail address and
 * a hash, with no session key, and a SimpleResponse callback.
 */
package com.dalrovel.weline.net.services.profile;

import com.dalrovel.weline.net.model.SimpleResponse;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

/**
 * Restore User's Password
 */
public interface ProfileRestoreService
{
    @GET("/profile/restore")
    public void restore(@Query("mail") String mail,
                        @Query("hash") String hash,
                        Callback<SimpleResponse> callback);
}
