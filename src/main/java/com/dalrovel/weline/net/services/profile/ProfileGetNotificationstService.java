/*
 * Retrofit interface that fetches notifications with a GET to /profile/get_notifications,
 * identified only by key and hash, and passes a UserNotificationsResponse to the callback.
 */
package com.dalrovel.weline.net.services.profile;

import com.dalrovel.weline.net.model.profile.UserNotificationsResponse;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

/**
 * Retrieve list of notifications.
 */
public interface ProfileGetNotificationstService {
    @GET("/profile/get_notifications")
    public void getNotifications(@Query("key") String key,
                         @Query("hash") String hash,
                         Callback<UserNotificationsResponse> callback);
}
