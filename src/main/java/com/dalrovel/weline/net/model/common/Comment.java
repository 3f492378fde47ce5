/*
 * Gson model of a comment, which inherits like and dislike counters, comment count and aspect
 * handling from LikedItem and ExpandedItem. The "audio" and "user" keys nest full Audio and User
 * objects.
 */
package com.dalrovel.weline.net.model.common;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Comment extends LikedItem implements Serializable {

    @SerializedName("comment_id")
    public int                comment_id;

    @SerializedName("text")
    public String             text;

    @SerializedName("image")
    public String             image;

    @SerializedName("image_small")
    public String             image_small;

    @SerializedName("audio")
    public Audio              audio;

    @SerializedName("date")
    public long               date;

    @SerializedName("complaint")
    public int                complaint;

    @SerializedName("user")
    public User               user;
}
