/*
 * Gson fills this reply from JSON, with the "response" array read into an ordered list of Image
 * objects.
 */
package com.dalrovel.weline.net.model.images;

import com.google.gson.annotations.SerializedName;
import com.dalrovel.weline.net.model.BaseResponse;
import com.dalrovel.weline.net.model.common.Image;

import java.util.List;

public class ImagesResponse extends BaseResponse {

    @SerializedName("response")
    public List<Image> response;

}
