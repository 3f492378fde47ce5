/*
 * Gson fills this reply from JSON, with the "response" object carrying one int subscription state.
 */
package com.dalrovel.weline.net.model.posts;

import com.google.gson.annotations.SerializedName;
import com.dalrovel.weline.net.model.BaseResponse;

import java.io.Serializable;

public class PostSubscribeStatusResponse extends BaseResponse {

    @SerializedName("response")
    public Data response;

    public static class Data implements Serializable {
        /**
         * The JSON key is "subcribe" as written, so the annotation value must match the server's
         * spelling for the field to be filled.
         */
        @SerializedName("subcribe")
        public int subscribe;
    }

}
