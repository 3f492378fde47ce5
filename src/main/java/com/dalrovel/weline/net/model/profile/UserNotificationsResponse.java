/*
 * Gson fills this reply from JSON, with the "response" object read into a single UserNotification
 * rather than a list.
 */
package com.dalrovel.weline.net.model.profile;

import com.google.gson.annotations.SerializedName;
import com.dalrovel.weline.net.model.BaseResponse;
import com.dalrovel.weline.net.model.common.UserNotification;

public class UserNotificationsResponse extends BaseResponse {

    @SerializedName("response")
    public UserNotification response;

}
