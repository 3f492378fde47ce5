/*
 * Reply carrying a JSON array under "response", parsed by Gson into a list of Audio objects.
 */
package com.dalrovel.weline.net.model.audio;

import com.google.gson.annotations.SerializedName;
import com.dalrovel.weline.net.model.BaseResponse;
import com.dalrovel.weline.net.model.common.Audio;

import java.util.List;

public class AudiosResponse extends BaseResponse {
    
    @SerializedName("response")
    public List<Audio> response;
}
