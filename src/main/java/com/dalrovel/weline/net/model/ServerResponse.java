/*
 * Reply whose "response" object maps to a Server carrying one name field.
 */
package com.dalrovel.weline.net.model;

import com.google.gson.annotations.SerializedName;

public class ServerResponse extends BaseResponse {

    @SerializedName("response")
    public Server response;
}
