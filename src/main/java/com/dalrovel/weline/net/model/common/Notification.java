/*
 * Gson model of an activity notification: a type code, a date and the users who caused it.
 * Depending on the type, it also carries a post, a comment or an image.
 */
package com.dalrovel.weline.net.model.common;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class Notification implements Serializable {

    @SerializedName("id")
    public int              id;

    @SerializedName("type")
    public int              type;

    @SerializedName("date")
    public long             date;

    @SerializedName("post")
    public Post             post;

    @SerializedName("post_comment")
    public Comment          post_comment;

    @SerializedName("from_users")
    public List<User> from_users;

    @SerializedName("image")
    public Image       image;

}
