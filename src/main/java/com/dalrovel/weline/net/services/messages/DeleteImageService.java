/*
 * Declares an asynchronous POST that deletes a message image by image_id. key, image_id and hash
 * all travel in the URL query rather than in a body.
 */
package com.dalrovel.weline.net.services.messages;

import com.dalrovel.weline.net.model.SimpleResponse;

import retrofit.Callback;
import retrofit.http.POST;
import retrofit.http.Query;

public interface DeleteImageService {

    @POST("/message/delete_image")
    void delete(@Query("key") String key,
                @Query("image_id") int image_id,
                @Query("hash") String hash,
                Callback<SimpleResponse> cb);


}
