/*
 * Gson fills this reply from JSON, with the "response" object read into a single Image.
 */
package com.dalrovel.weline.net.model.images;

import com.google.gson.annotations.SerializedName;
import com.dalrovel.weline.net.model.BaseResponse;
import com.dalrovel.weline.net.model.common.Image;

public class ImageAddResponse extends BaseResponse{

    @SerializedName("response")
    public Image response;

}
