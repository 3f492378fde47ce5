/*
 * Registers a message image with /message/add_image as a blocking call or a callback call. The
 * image and img_server strings and the aspect float are sent as query values, and the result is an
 * UploadImageResponse.
 */
package com.dalrovel.weline.net.services.messages;

import com.dalrovel.weline.net.model.messages.UploadImageResponse;

import retrofit.Callback;
import retrofit.http.POST;
import retrofit.http.Query;

public interface UploadImageService {

    /**
     * No file bytes are sent: image and img_server are plain strings, URL-encoded into the query.
     * aspect is a primitive float, so it is always present.
     */
    @POST("/message/add_image")
    UploadImageResponse upload(@Query("key") String key,
                               @Query("image") String image,
                               @Query("img_server") String img_server,
                               @Query("aspect") float aspect,
                               @Query("hash") String hash);

    @POST("/message/add_image")
    void upload(@Query("key") String key,
                @Query("image") String image,
                @Query("img_server") String img_server,
                @Query("aspect") float aspect,
                @Query("hash") String hash,
                Callback<UploadImageResponse> cb);
}
