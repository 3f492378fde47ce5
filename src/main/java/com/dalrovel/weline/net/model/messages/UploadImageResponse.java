/*
 * Gson fills this reply from JSON, with the "response" object read into one Image.
 */
package com.dalrovel.weline.net.model.messages;

import com.google.gson.annotations.SerializedName;
import com.dalrovel.weline.net.model.BaseResponse;
import com.dalrovel.weline.net.model.common.Image;

public class UploadImageResponse extends BaseResponse {

    /**
     * The field is named image, but its JSON key is "response".
     */
    @SerializedName("response")
    public Image image;

}
