/*
 * Gson model holding two unread counters, for messages and for friend requests not yet confirmed,
 * read from camel-case keys.
 */
package com.dalrovel.weline.net.model.profile;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Notifications implements Serializable {

    @SerializedName("notReadMessages")
    public int notReadMessages;

    @SerializedName("notConfirmedFriends")
    public int notConfirmedFriends;

}
