/*
 * Declares an asynchronous GET to /message/read_dialog for user uid. It is the only request shown
 * without a hash value, and it decodes a BaseResponse instead of a SimpleResponse.
 */
package com.dalrovel.weline.net.services.messages;

import com.dalrovel.weline.net.model.BaseResponse;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

public interface ReadDialogService {

    @GET("/message/read_dialog")
    void readDialog(@Query("key") String key,
            @Query("uid")long uid,
            Callback<BaseResponse> cb);
}
