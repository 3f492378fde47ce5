/*
 * Retrofit interface that registers a phone number with a POST to /profile/sign_up. It sends the
 * phone in the URL and the password in the form body, and is answered with a BaseResponse.
 */
package com.dalrovel.weline.net.services.profile;

import com.dalrovel.weline.net.model.BaseResponse;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;
import retrofit.http.Query;

/**
 * Profile Sign Up service.
 */
public interface ProfileSignUpService
{
    @FormUrlEncoded
    @POST("/profile/sign_up")
    public void signUp(@Query("phone") String phone,
                         @Field("password") String password,
                         Callback<BaseResponse> callback);
}
