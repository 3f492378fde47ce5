/*
 * Gson fills this reply from JSON, with the "response" array read into a list of Gift objects.
 */
package com.dalrovel.weline.net.model.gifts;

import com.google.gson.annotations.SerializedName;
import com.dalrovel.weline.net.model.BaseResponse;
import com.dalrovel.weline.net.model.common.Gift;

import java.util.List;

public class GiftsResponse extends BaseResponse {

    @SerializedName("response")
    public List<Gift> response;

}
