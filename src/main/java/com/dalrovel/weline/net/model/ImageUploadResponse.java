/*
 * Gson model for an image upload reply: status and error come from BaseResponse, and the
 * "response" object fills ImageUpload.
 */
package com.dalrovel.weline.net.model;

import com.google.gson.annotations.SerializedName;

public class ImageUploadResponse extends BaseResponse {

    @SerializedName("response")
    public ImageUpload response;

    public class ImageUpload {
        public String name;
        public String server;
        public float aspect;
    }
}
