/*
 * Reply to adding a track: the "response" object is parsed into an Audio stored as track.
 */
package com.dalrovel.weline.net.model.audio;

import com.google.gson.annotations.SerializedName;
import com.dalrovel.weline.net.model.BaseResponse;
import com.dalrovel.weline.net.model.common.Audio;

public class AddAudioResponse extends BaseResponse {

    @SerializedName("response")
    public Audio track;
}
