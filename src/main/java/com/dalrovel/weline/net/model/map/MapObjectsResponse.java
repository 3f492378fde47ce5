/*
 * Gson fills this reply from JSON with one "response" object that holds two arrays, users and
 * venues, so a single request fills both lists.
 */
package com.dalrovel.weline.net.model.map;

import com.google.gson.annotations.SerializedName;
import com.dalrovel.weline.net.model.BaseResponse;
import com.dalrovel.weline.net.model.common.User;
import com.dalrovel.weline.net.model.common.Venue;

import java.io.Serializable;
import java.util.List;

public class MapObjectsResponse extends BaseResponse {

    @SerializedName("response")
    public Data response;

    /**
     * Either list stays null when its key is missing from the object.
     */
    public class Data implements Serializable {
        @SerializedName("users")
        public List<User> users;

        @SerializedName("venues")
        public List<Venue> venues;
    }
}
