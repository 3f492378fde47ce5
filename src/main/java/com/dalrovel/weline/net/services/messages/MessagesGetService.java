/*
 * Declares an asynchronous GET of messages with user uid, paged by count and offset plus a long
 * time value. The Java parameter anon is sent under the query name anonim.
 */
package com.dalrovel.weline.net.services.messages;

import com.dalrovel.weline.net.model.messages.MessagesResponse;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

public interface MessagesGetService {

    @GET("/message/get_messages")
    void get(@Query("key") String key, @Query("uid") long uid,
                    @Query("anonim") int anon,
                    @Query("count") int count,
                    @Query("offset") int offset,
                    @Query("time") long time,
                    @Query("hash") String hash,
                   Callback<MessagesResponse> cb);
}
