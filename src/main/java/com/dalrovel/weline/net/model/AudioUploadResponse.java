/*
 * Gson model for an audio upload reply: status and error come from BaseResponse, and the
 * "response" object fills AudioUpload.
 */
package com.dalrovel.weline.net.model;

import com.google.gson.annotations.SerializedName;

public class AudioUploadResponse extends BaseResponse{

    @SerializedName("response")
    public AudioUpload response;

    public class AudioUpload {
        public String name;
        public float duration;
        public String url;
    }
}
