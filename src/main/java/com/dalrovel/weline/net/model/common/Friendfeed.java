/*
 * Gson model of one friend-feed entry: a type code, a date, and a user. Depending on the entry, it
 * also carries a single post, a list of posts or an image.
 */
package com.dalrovel.weline.net.model.common;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class Friendfeed implements Serializable {

    @SerializedName("post")
    public Post           post;

    @SerializedName("user")
    public User           user;

    @SerializedName("type")
    public int            type;

    @SerializedName("date")
    public long           date;

    @SerializedName("posts")
    public List<Post>     posts;

    @SerializedName("image")
    public Image          image;
}
