/*
 * Gson fills this reply from JSON, with the "response" object read into an Id holding a string id.
 */
package com.dalrovel.weline.net.model.profile;

import com.google.gson.annotations.SerializedName;
import com.dalrovel.weline.net.model.BaseResponse;

public class ConnectResponse extends BaseResponse {

    @SerializedName("response")
    public Id response;

}
