/*
 * Gson fills this reply from JSON, with the "response" array read into a list of User objects.
 */
package com.dalrovel.weline.net.model.map;

import com.google.gson.annotations.SerializedName;
import com.dalrovel.weline.net.model.BaseResponse;
import com.dalrovel.weline.net.model.common.User;

import java.util.List;

public class MapVenueUsersResponse extends BaseResponse {

    /**
     * Stays null when the reply has no "response" key.
     */
    @SerializedName("response")
    public List<User> response = null;

}
