/*
 * Retrofit interface that links a social network account to the session named by key, sending that
 * network's access token and secret, plus captcha values, to /profile/connect.
 */
package com.dalrovel.weline.net.services.profile;

import com.dalrovel.weline.net.model.profile.ConnectResponse;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

/**
 * Service to connect users account with SocialNet profiles
 */
public interface ProfileConnectService {
    String LANG = "ru";
    /**
     * Every argument becomes a URL query parameter, so the token and secret travel in the request
     * URL. Retrofit leaves out any query parameter passed as null, such as the captcha pair when
     * the caller has none.
     */
    @GET("/profile/connect")
    public void connect(@Query("key") String key,
                        @Query("site") String site,
                        @Query("access_token") String accessToken,
                        @Query("access_token_secret") String secret,
                        @Query("captcha_sid") String captchaSid,
                        @Query("captcha_key") String captchaKey,
                        @Query("hash") String hash,
                        Callback<ConnectResponse> callback);
}
