/*
 * Reply whose "response" is a single integer, read alongside the inherited status.
 */
package com.dalrovel.weline.net.model;

import com.google.gson.annotations.SerializedName;

public class SimpleResponse extends BaseResponse {

    @SerializedName("response")
    public int                response;
}
