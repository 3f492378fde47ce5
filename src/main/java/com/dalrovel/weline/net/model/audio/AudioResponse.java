/*
 * Reply carrying one Audio under the "response" key, next to the inherited status and error.
 */
package com.dalrovel.weline.net.model.audio;

import com.google.gson.annotations.SerializedName;
import com.dalrovel.weline.net.model.BaseResponse;
import com.dalrovel.weline.net.model.common.Audio;

public class AudioResponse extends BaseResponse{

    @SerializedName("response")
    public Audio response;
}
