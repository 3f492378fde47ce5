/*
 * Gson fills this reply from JSON, with the "response" object read into a single Venue.
 */
package com.dalrovel.weline.net.model.map;

import com.google.gson.annotations.SerializedName;
import com.dalrovel.weline.net.model.BaseResponse;
import com.dalrovel.weline.net.model.common.Venue;

public class MapVenueResponse extends BaseResponse {

    @SerializedName("response")
    public Venue response;

}
