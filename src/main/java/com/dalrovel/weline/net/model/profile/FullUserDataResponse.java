/*
 * Gson fills this reply from JSON, with the "response" object read into a FullUserData.
 */
package com.dalrovel.weline.net.model.profile;

import com.google.gson.annotations.SerializedName;
import com.dalrovel.weline.net.model.BaseResponse;

public class FullUserDataResponse extends BaseResponse {

    @SerializedName("response")
    public FullUserData response;

}
