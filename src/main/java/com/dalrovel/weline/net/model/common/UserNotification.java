/*
 * Reply carrying unread counters for messages, notifications and pending friend requests, along
 * with the inherited status and error.
 */
package com.dalrovel.weline.net.model.common;

import com.google.gson.annotations.SerializedName;
import com.dalrovel.weline.net.model.BaseResponse;

public class UserNotification extends BaseResponse {

    @SerializedName("notReadMessages")
    public int notReadMessages;

    @SerializedName("notReadNotifications")
    public int notReadNotifications;

    @SerializedName("notConfirmedFriends")
    public int notConfirmedFriends;

    /**
     * Sums the three counters; 3 unread messages, 2 pending friends and 1 notification give 6.
     */
    public int getBadgeCount() {
        return notReadMessages + notConfirmedFriends + notReadNotifications;
    }
}
