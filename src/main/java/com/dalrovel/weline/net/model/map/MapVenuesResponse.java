/*
 * Gson fills this reply from JSON, with the "response" array read into a list of Venue objects.
 */
package com.dalrovel.weline.net.model.map;

import com.google.gson.annotations.SerializedName;
import com.dalrovel.weline.net.model.BaseResponse;
import com.dalrovel.weline.net.model.common.Venue;

import java.util.List;

public class MapVenuesResponse extends BaseResponse {

    /**
     * Stays null when the reply has no "response" key.
     */
    @SerializedName("response")
    public List<Venue> response = null;

}
