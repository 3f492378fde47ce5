/*
 * Gson fills this reply from JSON, with the "response" object carrying a key, a user and a date.
 * The two getters read through it to return the key and the user.
 */
package com.dalrovel.weline.net.model.profile;

import com.google.gson.annotations.SerializedName;
import com.dalrovel.weline.net.model.BaseResponse;

public class SmsLoginConfirmResponse extends BaseResponse {

    /**
     * Both getters dereference response, so they throw NullPointerException if the reply had no
     * "response" object.
     */
    public String getKey() {
        return response.key;
    }

    public FullUserData getUser() {
        return response.user;
    }

    @SerializedName("response")
    public Response response;

    protected class Response {
        @SerializedName("key")
        public String key;

        @SerializedName("user")
        public FullUserData user;

        /**
         * Boxed, so a missing date stays null; no getter exposes it.
         */
        @SerializedName("date")
        public Long date;
    }
}
