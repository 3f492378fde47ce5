/*
 * Gson fills this reply from JSON, with "response" read as a plain int that stays 0 when the key
 * is absent.
 */
package com.dalrovel.weline.net.model.profile;

import com.google.gson.annotations.SerializedName;
import com.dalrovel.weline.net.model.BaseResponse;

public class SmsLoginCodeResponse extends BaseResponse {

    @SerializedName("response")
    public int response;

}
