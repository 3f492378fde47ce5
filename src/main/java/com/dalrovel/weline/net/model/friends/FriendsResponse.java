/*
 * Gson fills this reply from JSON, with the array under the "response" key read into an ordered
 * list of User objects.
 */
package com.dalrovel.weline.net.model.friends;

import com.google.gson.annotations.SerializedName;
import com.dalrovel.weline.net.model.BaseResponse;
import com.dalrovel.weline.net.model.common.User;

import java.util.List;

public class FriendsResponse extends BaseResponse {

    @SerializedName("response")
    public List<User> response;

}
