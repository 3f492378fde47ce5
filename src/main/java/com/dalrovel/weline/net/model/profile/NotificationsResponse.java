/*
 * Gson fills this reply from JSON, with the "response" array read into a list of Notification
 * objects.
 */
package com.dalrovel.weline.net.model.profile;

import com.google.gson.annotations.SerializedName;
import com.dalrovel.weline.net.model.BaseResponse;
import com.dalrovel.weline.net.model.common.Notification;

import java.util.List;

public class NotificationsResponse extends BaseResponse {

    @SerializedName("response")
    public List<Notification> response = null;

}
