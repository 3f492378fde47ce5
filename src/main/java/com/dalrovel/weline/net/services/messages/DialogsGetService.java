/*
 * Reads the dialog list page by page, in a blocking form and a callback form. Both send the same
 * key, count, offset and hash query values.
 */
package com.dalrovel.weline.net.services.messages;

import com.dalrovel.weline.net.model.messages.DialogsResponse;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

public interface DialogsGetService {

    /**
     * Blocking form: it returns the DialogsResponse directly and throws on failure. In both forms
     * count comes before offset, unlike several other paged services.
     */
    @GET("/message/get_dialogs")
    DialogsResponse get(@Query("key") String key, @Query("count") int count,
                              @Query("offset") int offset,
                               @Query("hash") String hash);

    @GET("/message/get_dialogs")
    void get(@Query("key") String key, @Query("count") int count,
                        @Query("offset") int offset,
                        @Query("hash") String hash,
                        Callback<DialogsResponse> cb);
}
