/*
 * Gson model of a dialog list entry: the other user, the last message, a date and a count of
 * unread messages.
 */
package com.dalrovel.weline.net.model.common;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Dialog implements Serializable {

    @SerializedName("anonim")
    public byte         anonim;

    @SerializedName("date")
    public long         date;

    @SerializedName("id")
    public int          id;

    @SerializedName("last_msg")
    public Message      lastMessage;

    @SerializedName("user")
    public User user;

    @SerializedName("not_read_messages")
    public int          not_read_messages;

}
