/*
 * Holds the sticker list found under the JSON key response, next to whatever fields BaseResponse
 * maps.
 */
package com.dalrovel.weline.net.model.stickers;

import com.google.gson.annotations.SerializedName;
import com.dalrovel.weline.net.model.BaseResponse;

import java.util.List;

public class StickersResponse extends BaseResponse {
    @SerializedName("response")
    public List<Sticker> response;
}
