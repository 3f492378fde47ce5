/*
 * Retrofit interface whose five methods all send GET requests to the same /profile/update
 * endpoint, each with a different set of fields plus key and hash. updateProfile sends the full
 * editable profile. The others each change a single value: push token, status, language or last
 * audio id. Each reports a SimpleResponse to its callback.
 */
package com.dalrovel.weline.net.services.profile;

import com.dalrovel.weline.net.model.SimpleResponse;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

/**
 * Change User info
 */
public interface ProfileUpdateService {
    /**
     * The boxed Integer fields (birthday, city_id, growth, weight, income) and any String field
     * are left out of the URL when null. The int fields sex, live_with and privacy_settings are
     * always sent, so every call supplies a value for them.
     */
    @GET("/profile/update")
    public void updateProfile(@Query("key") String key,
                                @Query("name") String name,
                                @Query("surname") String surname,
                                @Query("birthday") Integer birthDay,
                                @Query("about_me") String aboutMe,
                                @Query("sex") int sex,
                                @Query("city_id") Integer cityId,
                                @Query("growth") Integer growth,
                                @Query("weight") Integer weight,
                                @Query("income") Integer income,
                                @Query("live_with") int livewith,
                                @Query("auto_model") String autoModel,
                                @Query("phone_model") String phoneModel,
                                @Query("privacy_settings") int privacySettings,
                                @Query("hash") String hash,
                                Callback<SimpleResponse> callback);

    /**
     * The single-field methods share this path and differ only in which query parameter they add
     * next to key and hash.
     */
    @GET("/profile/update")
    public void updatePushToken(@Query("key") String key,
                                  @Query("push_token") String pushToken,
                                  @Query("hash") String hash,
                                  Callback<SimpleResponse> callback);

    @GET("/profile/update")
    public void updateStatus(@Query("key") String key,
                                  @Query("status") String status,
                                  @Query("hash") String hash,
                                  Callback<SimpleResponse> callback);

    @GET("/profile/update")
    public void updateLang(@Query("key") String key,
                             @Query("lang") String lang,
                             @Query("hash") String hash,
                             Callback<SimpleResponse> callback);

    @GET("/profile/update")
    public void updateAudio(@Query("key") String key,
                               @Query("last_audio") int audioId,
                               @Query("hash") String hash,
                               Callback<SimpleResponse> callback);

}
