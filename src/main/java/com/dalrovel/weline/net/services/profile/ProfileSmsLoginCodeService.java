/*
 * Retrofit interface that sends a phone number and device id to /profile/sms_login_code without
 * any session key, returning an SmsLoginCodeResponse to the callback.
 */
package com.dalrovel.weline.net.services.profile;

import com.dalrovel.weline.net.model.profile.SmsLoginCodeResponse;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

/**
 * Send profile sms login code service
 */
public interface ProfileSmsLoginCodeService {
    @GET("/profile/sms_login_code")
    public void smsLoginCode(@Query("phone") String phone,
                               @Query("device_id") String deviceId,
                               Callback<SmsLoginCodeResponse> callback);
}
