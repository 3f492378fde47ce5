/*
 * Declares an asynchronous GET to /message/delete_dialog for user uid. anonim is an int sent
 * exactly as given, and the result arrives as a SimpleResponse through the callback.
 */
package com.dalrovel.weline.net.services.messages;

import com.dalrovel.weline.net.model.SimpleResponse;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

public interface DialogsDeleteService {

    @GET("/message/delete_dialog")
    void delete(@Query("key") String key, @Query("uid") int uid,
                        @Query("anonim") int anonim,
                        @Query("hash") String hash,
            Callback<SimpleResponse> cb);
}
