package com.dalrovel.weline.net.services.profile;

import com.dalrovel.weline.net.model.SimpleResponse;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

/**
 * Change User's password
 */
public interface ProfileNewPasswordService {
    @GET("/profile/new_password")
    public void newPassword(@Query("key") String key,
                               @Query("oldpass") String oldPass,
                               @Query("newpass") String newPass,
                               @Query("hash") String hash,
                               Callback<SimpleResponse> callback);
}
