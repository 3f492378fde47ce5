/*
 * Retrofit interface for changing the password. The key and hash go in the URL, while the old and
 * new passwords go in a form-encoded POST body.
 */
package com.dalrovel.weline.net.services.profile;

import com.dalrovel.weline.net.model.SimpleResponse;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;
import retrofit.http.Query;

/**
 * Change User's password
 */
public interface ProfileNewPasswordService {
    @FormUrlEncoded
    @POST("/profile/new_password")
    public void newPassword(@Query("key") String key,
                               @Field("oldpass") String oldPass,
                               @Field("newpass") String newPass,
                               @Query("hash") String hash,
                               Callback<SimpleResponse> callback);
}
