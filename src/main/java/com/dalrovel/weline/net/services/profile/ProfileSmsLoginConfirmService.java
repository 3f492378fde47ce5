/*
 * Retrofit interface that confirms an SMS login with phone, code, device id and phone model
 * through /profile/sms_login_confirm, returning an SmsLoginConfirmResponse. Its two overloads
 * differ only in where the language parameter comes from.
 */
package com.dalrovel.weline.net.services.profile;

import com.dalrovel.weline.net.model.profile.SmsLoginConfirmResponse;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

/**
 * LogIn Service
 */
public interface ProfileSmsLoginConfirmService {
    /**
     * This is a compile-time constant, so it can be joined into the annotation path. The
     * four-string overload fixes language=LANG in the URL, while the five-string overload takes
     * the language as an argument. Java chooses between them by argument count.
     */
    String LANG = "ru";

    // with lang
    @GET("/profile/sms_login_confirm")
    public void smsLoginConfirm(@Query("phone") String phone,
                               @Query("code") String code,
                               @Query("device") String deviceId,
                               @Query("language") String language,
                               @Query("phone_model") String phoneModel,
                               Callback<SmsLoginConfirmResponse> callback);

    // with the default lang
    @GET("/profile/sms_login_confirm?language=" + LANG)
    public void smsLoginConfirm(@Query("phone") String phone,
                                @Query("code") String code,
                                @Query("device") String deviceId,
                                @Query("phone_model") String phoneModel,
                                Callback<SmsLoginConfirmResponse> callback);
}
