package com.dalrovel.weline.net.services.profile;

import com.dalrovel.weline.net.model.BaseResponse;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

/**
 * Profile Sign Up service.
 */
public interface ProfileSignUpService
{
    @GET("/profile/sign_up")
    public void signUp(@Query("phone") String phone,
                         @Query("password") String password,
                         Callback<BaseResponse> callback);
}
